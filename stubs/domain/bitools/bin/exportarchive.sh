#!/bin/sh
# Stand-in for the BI domain tool exportarchive (not the real tool): see ../lib/bar.groovy.
exec "$(dirname "$0")/stub.sh" bar exportarchive "$@"
