#!/usr/bin/env bash
# Part of the Salesforce org stand-in (stubs/sfserver), which keeps an org in memory for running the
# program's org jobs here. Compiles the stand-in (JDK + Jackson) when needed and starts it.
# Usage: run.sh [port, default 443] [cert folder, default /tmp/sfserver]
# Takes the classpath (Jackson) from CP, else from the project's Maven build; run from anywhere.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-443}
certs=${2:-/tmp/sfserver}
cp=${CP:-$(cat /tmp/cp.txt 2>/dev/null || (cd "$here/../.." && mvn -q -B dependency:build-classpath -Dmdep.outputFile=/dev/stdout))}
classes=$certs/classes
[ -f "$certs/server.p12" ] || bash "$here/setup.sh" "$certs"
if [ ! -d "$classes" ] || [ -n "$(find "$here/java" -newer "$classes" -name '*.java' | head -1)" ]; then
  rm -rf "$classes" && mkdir -p "$classes"
  javac -d "$classes" -cp "$cp" $(find "$here/java" -name '*.java')
fi
exec java -cp "$classes:$cp" -Dsfserver.seed="$here/org.json" -Dsfserver.certDir="$certs" stubs.sfserver.SfServer "$port"
