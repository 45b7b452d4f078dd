#!/bin/sh
# Starts the gateway stand-in (stubs/gateway, loopback ports 80 and 1080) and the browser in
# MicroEmulator's window, under Xvfb when there is no display. `./run.sh --headless` runs the
# browser in MicroEmulator's headless host instead.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" gateway.Gateway &
GATEWAY=$!
trap 'kill $GATEWAY' EXIT INT TERM
FS="--impl org.microemu.cldc.file.FileSystem"
if [ "$1" = "--headless" ]; then
    java -Djava.awt.headless=true -cp "$CP" org.microemu.app.Headless --rms memory --appclassloader system $FS app.ui.THJava
else
    if [ -n "$DISPLAY" ]; then
        java -cp "$CP" org.microemu.app.Main $FS app.ui.THJava
    else
        xvfb-run -a -s "-screen 0 800x600x24" java -cp "$CP" org.microemu.app.Main $FS app.ui.THJava
    fi
fi
