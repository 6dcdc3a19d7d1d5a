#!/bin/bash
# Builds the game and starts it in MicroEmulator at 400x240, with the stand-in game server (stubs/ParkServer.java)
# on this machine; with no display, in Xvfb on :99.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ParkServer.java 8642 > target/park-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
until grep -q "on port" target/park-server.log 2>/dev/null; do sleep 0.2; done
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    export DISPLAY=:99
    sleep 1
fi
java -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --resizableDevice 400 240 GloftPDMP --propertiesjad GloftPDMP.jad
