#!/bin/sh
# nortetix daemon version 1
CATALINA_OPTS="$CATALINA_OPTS -Xmx512m"
