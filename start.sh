#!/usr/bin/env bash
# Starts the app: the stand-in back end on 127.0.0.1, then the launcher SplashActivity under
# Robolectric with the TestServer setting pointed at it. Prints the screen reached and saves a
# PNG of it (target/screen.png). Optional: APP_USER=<account> APP_PASSWORD=<password> logs in from the
# login screen first.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8686}
mvn -B -q -f stubs/server/pom.xml package
java -jar stubs/server/target/stub-server.jar "$PORT" > target-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true; rm -f target-server.log' EXIT
for _ in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.server="http://127.0.0.1:$PORT" -Dapp.user="${APP_USER:-}" -Dapp.password="${APP_PASSWORD:-}"
