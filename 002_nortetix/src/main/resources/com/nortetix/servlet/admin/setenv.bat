@echo off
rem nortetix daemon version 1
set "CATALINA_OPTS=%CATALINA_OPTS% -Xmx512m"
