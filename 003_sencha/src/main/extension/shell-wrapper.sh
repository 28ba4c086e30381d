#!/bin/sh
# Runs a command line for the service host's /exec route (ExecTask, when the request asks for a
# shell) in a login shell of the user, so the PATH and other settings of the user's profile apply:
# the program that started the service (an editor, say) may not have them. The arguments are joined
# into one command line for the shell, as "cmd.exe /C" does on Windows.

case "${SHELL##*/}" in
    sh|bash|zsh|ksh|dash) login_shell="$SHELL" ;;
    *) login_shell=/bin/sh ;;
esac

exec "$login_shell" -l -c "$*"
