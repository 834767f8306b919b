#!/bin/sh
# Starts the stand-in BI server (StubServer.groovy, not the real server) in the foreground, on
# the port in OBI_STUB_PORT (default 9502), for the domain in OBI_DOMAIN (default stubs/domain).
here=$(cd "$(dirname "$0")" && pwd)
repo=${M2_REPO:-$HOME/.m2/repository}
export STUB_DOMAIN=$(cd "${OBI_DOMAIN:-$here/../domain}" && pwd)
exec java -cp "$repo/org/codehaus/groovy/groovy/2.5.23/groovy-2.5.23.jar:$repo/org/codehaus/groovy/groovy-json/2.5.23/groovy-json-2.5.23.jar:$here/../domain/bitools/lib" groovy.ui.GroovyMain "$here/StubServer.groovy"
