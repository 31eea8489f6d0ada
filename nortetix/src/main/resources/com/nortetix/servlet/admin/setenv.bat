@echo off
rem nortetix daemon version 1
