#!/bin/sh
# Stand-in for the BI domain tool import_bar (not the real tool): see ../lib/bar.groovy.
exec "$(dirname "$0")/stub.sh" bar import_bar "$@"
