#!/usr/bin/env bash
# Part of the Google stand-in (stubs/google), which keeps Google accounts, spreadsheets and their Drive files in
# memory for running the program's Google data account jobs here. Compiles the stand-in (JDK + Jackson) when
# needed and starts it on 127.0.0.2. Certificates and hosts file: those of the org stand-in (stubs/sfserver/setup.sh,
# which also names the Google hosts).
# Usage: run.sh [port, default 443] [cert folder, default /tmp/sfserver]
# Takes the classpath (Jackson) from CP, else from the project's Maven build; run from anywhere.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-443}
certs=${2:-/tmp/sfserver}
cp=${CP:-$(cat /tmp/cp.txt 2>/dev/null || (cd "$here/../.." && mvn -q -B dependency:build-classpath -Dmdep.outputFile=/dev/stdout))}
classes=$certs/google-classes
[ -f "$certs/server.p12" ] || bash "$here/../sfserver/setup.sh" "$certs"
if [ ! -d "$classes" ] || [ -n "$(find "$here/java" -newer "$classes" -name '*.java' | head -1)" ]; then
  rm -rf "$classes" && mkdir -p "$classes"
  javac -d "$classes" -cp "$cp" $(find "$here/java" -name '*.java')
fi
exec java -cp "$classes:$cp" -Dgoogle.certDir="$certs" stubs.google.GoogleServer "$port"
