#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher, with the stand-ins in stubs/, prints the
# texts on the home screen and saves its picture to target/app-start/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q --no-transfer-progress test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
cat target/app-start/screen.txt
echo "Picture: $(pwd)/target/app-start/screen.png"
