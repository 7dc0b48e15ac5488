@REM runs the installed Maven with the given arguments
@mvn %*
