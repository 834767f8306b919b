#!/bin/sh
# Stand-in for the BI domain tool biserverxmlexec (not the real tool): see ../lib/rpd.groovy.
exec "$(dirname "$0")/stub.sh" rpd biserverxmlexec "$@"
