#!/usr/bin/env bash
# Starts the app the way the host does: the API stand-in (stubs/server) runs on this machine,
# then the launcher activity starts under Robolectric and the screen it reached is printed.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:$(cat target/classpath.txt)" stubs.ApiServer 8089 stubs/server/api-data.json &
SERVER=$!
trap 'kill $SERVER' EXIT
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=StartApp
