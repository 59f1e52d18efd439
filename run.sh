#!/usr/bin/env bash
# Builds the game, starts the score server stand-in on a loopback port and FirescueMidlet in
# MicroEmulator's window (needs a display); the JVM's proxy settings route the game's score
# requests to the stand-in. SCORE_PORT chooses the port (8585).
set -e
cd "$(dirname "$0")"
port=${SCORE_PORT:-8585}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="$(cat target/classpath.txt):target/classes"
java -cp target/classes ScoreServer "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$classpath" org.microemu.app.Main FirescueMidlet
