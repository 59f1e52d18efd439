#!/usr/bin/env bash
# Builds the game and starts FirescueMidlet in MicroEmulator's window (needs a display).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
exec java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main FirescueMidlet
