#!/bin/sh
# The start: builds the app, then runs it under Robolectric (com.meldefen.gamelib.AppStart);
# each line of standard input goes to the app as an engine command. Usage: ./start.sh [EXPANSION_FILE]
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java @target/jvm.args -Dobb="$1" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.meldefen.gamelib.AppStart
