#!/bin/sh
# Stand-in for the BI domain tool bvt (not the real tool): see ../lib/bvt.groovy.
exec "$(dirname "$0")/stub.sh" bvt bvt "$@"
