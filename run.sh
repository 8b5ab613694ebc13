#!/bin/bash
# Starts the game in MicroEmulator (240x320 screen, game.jad's properties, target/game.jar on the
# emulator's MIDlet class loader), with the stand-in server of stubs/ beside it.
# Records are kept in $RMS_HOME/.microemulator (default: your home); RMS_HOME=/some/dir ./run.sh
# plays with another record store. No display: xvfb-run -a ./run.sh
# The stand-in server keeps its players in $HOME/.stubserver-players, the same file whatever
# RMS_HOME is, so two record stores share one server; delete the file to start it empty.
cd "$(dirname "$0")" || exit 1
if [ ! -f target/game.jar ] || [ ! -d target/emulator ] || [ -n "$(find src pom.xml -newer target/game.jar -print -quit)" ]; then
    mvn -q -B -DskipTests package || exit 1
fi
if [ -f stubs/StubServer.java ]; then
    java stubs/StubServer.java 8650 "$HOME/.stubserver-players" &
    STUB=$!
    trap 'kill $STUB 2>/dev/null' EXIT
fi
java ${RMS_HOME:+-Duser.home="$RMS_HOME"} -cp "target/emulator/*" org.microemu.app.Main \
    --rms file --resizableDevice 240 320 --propertiesjad game.jad --classpath target/game.jar --quit App
