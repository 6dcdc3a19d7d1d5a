#!/bin/sh
# Builds the game and starts it in MicroEmulator at 400x240; with no display, in Xvfb on :99.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    export DISPLAY=:99
    sleep 1
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --resizableDevice 400 240 GloftPDMP
