#!/bin/sh
# nortetix daemon version 1
