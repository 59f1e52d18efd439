#!/usr/bin/env bash
# Runs the Siemens API example in MicroEmulator's Headless with the firmware stand-in loaded and
# prints what each call returns. The first argument answers its confirmation requests: yes (the
# default) or no. Headless keeps running after the MIDlet ends, so this stops it then.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
coproc EXAMPLE {
    exec java -agentpath:"$PWD/target/libfirmware.so" -Dsiemens.confirm="${1:-yes}" -Dsiemens.files=target/siemens-files \
        -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Headless SiemensApiExample 2>&1
}
while IFS= read -r line <&"${EXAMPLE[0]}"; do
    case "$line" in
        *"thread(s) finished"*) break ;;
        "Loading MIDlet class"* | [[:space:]]*.java:[0-9]*")") ;;
        *) echo "$line" ;;
    esac
done
kill "$EXAMPLE_PID" 2>/dev/null || true
