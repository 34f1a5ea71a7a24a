#!/usr/bin/env bash
# Starts the app as a phone would, under Robolectric, against the backend stand-in on loopback:
# saves the screen to target/start/screen.png and prints the text on it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartAppTest -Dsurefire.failIfNoSpecifiedTests=false -Dpresent.apiUrl=http://127.0.0.1:18731/ "$@"
