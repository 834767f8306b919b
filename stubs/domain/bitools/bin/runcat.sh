#!/bin/sh
# Stand-in for the BI domain tool runcat (not the real tool): see ../lib/runcat.groovy.
exec "$(dirname "$0")/stub.sh" runcat runcat "$@"
