#!/usr/bin/env bash
# Builds the SDK, starts the voice server stand-in from stubs/ as its own process, runs the
# example under Robolectric with the config host pointed at the stand-in, then stops the server.
# With --no-server the server is not started, and the example reports the upload's failure.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B install -DskipTests
port=1
if [ "${1:-}" != "--no-server" ]; then
	log=$(mktemp)
	java -cp stubs/target/classes:sdk/target/classes com.galbevel.stubs.GVoiceServer 0 0 >"$log" 2>&1 &
	server=$!
	trap 'kill $server 2>/dev/null' EXIT
	for _ in $(seq 100); do grep -q "http=" "$log" && break; sleep 0.1; done
	cat "$log"
	port=$(sed -n 's/.*http=127.0.0.1:\([0-9]*\).*/\1/p' "$log")
fi
java -Drobolectric.usePreinstrumentedJars=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
	-cp "example/target/classes:example/target/monitor/classes.jar:$(cat example/target/classpath.txt)" \
	com.galbevel.example.GExampleLauncher
