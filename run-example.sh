#!/bin/sh
# Starts the chat server stand-in on 127.0.0.1 and the example app under Robolectric:
#   ./run-example.sh <alias> <contact> [text ...]
# The example types and sends each text, lets <contact>'s phone answer once and prints the chat screen.
set -eu
cd "$(dirname "$0")"
if [ $# -lt 2 ]; then
  echo "usage: $0 <alias> <contact> [text ...]" >&2
  exit 2
fi
mkdir -p target
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath \
  > target/example-build.log 2>&1 || { cat target/example-build.log >&2; exit 1; }
CHAT_APP_ID=${CHAT_APP_ID:-example-app}
CHAT_SERVICE_SECRET=${CHAT_SERVICE_SECRET:-example-secret}
java stubs/chat-server/ChatServer.java 0 "$CHAT_APP_ID" "$CHAT_SERVICE_SECRET" > target/chat-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
while ! grep -q "listening on" target/chat-server.log; do
  kill -0 $SERVER 2>/dev/null || { cat target/chat-server.log >&2; exit 1; }
  sleep 0.2
done
CHAT_SERVER_URL="http://$(sed -n 's/.*listening on //p' target/chat-server.log)"
export CHAT_SERVER_URL CHAT_APP_ID CHAT_SERVICE_SECRET
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/example.classpath)" \
  com.privator.example.ExampleMain "$@" 2>&1 | grep -v '^\[Robolectric\] WARN'
