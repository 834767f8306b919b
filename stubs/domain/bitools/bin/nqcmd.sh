#!/bin/sh
# Stand-in for the BI domain tool nqcmd (not the real tool): see ../lib/nqcmd.groovy.
exec "$(dirname "$0")/stub.sh" nqcmd nqcmd "$@"
