#!/bin/sh
# Stand-in for the BI domain tool datamodel (not the real tool): see ../lib/datamodel.groovy.
exec "$(dirname "$0")/stub.sh" datamodel datamodel "$@"
