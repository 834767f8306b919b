#!/bin/sh
# Stand-in launcher for the BI domain's command-line tools (not the real tools): runs
# ../lib/<script>.groovy with Groovy and H2 from the local Maven repository, which `mvn` fills.
# Usage: stub.sh <script> <tool> [arguments...]
bin=$(cd "$(dirname "$0")" && pwd)
repo=${M2_REPO:-$HOME/.m2/repository}
script=$1
shift
cp="$repo/org/codehaus/groovy/groovy/2.5.23/groovy-2.5.23.jar:$repo/org/codehaus/groovy/groovy-json/2.5.23/groovy-json-2.5.23.jar:$repo/com/h2database/h2/2.3.232/h2-2.3.232.jar:$bin/../lib"
STUB_DOMAIN=$(cd "$bin/../.." && pwd) exec java -Xshare:auto -XX:TieredStopAtLevel=1 -cp "$cp" groovy.ui.GroovyMain "$bin/../lib/$script.groovy" "$@"
