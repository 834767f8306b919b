#!/bin/sh
# Stand-in for the BI domain tool export_service_instance (not the real tool): see ../lib/bar.groovy.
exec "$(dirname "$0")/stub.sh" bar export_service_instance "$@"
