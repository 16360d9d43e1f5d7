#!/usr/bin/env bash
# Builds the app, starts the stand-in server from stubs/server and runs the app in its host,
# Robolectric, printing the screen it reaches. `bash start.sh main` starts MainActivity instead.
set -euo pipefail
cd "$(dirname "$0")"
http_port=${STUB_HTTP_PORT:-18080}
socket_port=${STUB_SOCKET_PORT:-18741}
mvn -B -q test-compile
java stubs/server/StubServer.java "$http_port" "$socket_port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$http_port) 2>/dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstub.url=http://127.0.0.1:$http_port -Dstub.socketPort=$socket_port -Dapp.start="${1:-}" \
    -DtrimStackTrace=false
