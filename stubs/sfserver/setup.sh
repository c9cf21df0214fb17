#!/usr/bin/env bash
# Part of the Salesforce org stand-in (stubs/sfserver), which keeps an org in memory for running the
# program's org jobs here. Makes, in the given folder, what a JVM needs to reach the stand-in under the real
# Salesforce host names: server.p12 (the stand-in's key and self-signed certificate, SAN for the hosts
# below), truststore.p12 (that certificate, for the program's JVM) and hosts (those names -> 127.0.0.1,
# for -Djdk.net.hosts.file). Passwords of both stores: changeit.
# Usage: setup.sh <folder> [instance host, default stub-org.my.salesforce.com]
set -euo pipefail
dir=${1:?usage: setup.sh <folder> [instance-host]}
instance=${2:-stub-org.my.salesforce.com}
hosts="login.salesforce.com test.salesforce.com $instance connect.oauthproxy.example"
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
san="dns:localhost,ip:127.0.0.1"
for h in $hosts; do san="$san,dns:$h"; done
"$keytool" -genkeypair -alias sfserver -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$dir/server.p12" -storepass changeit -keypass changeit \
  -dname "CN=$instance, OU=Org stand-in, O=Renrotix tests" -ext "SAN=$san" >/dev/null
"$keytool" -exportcert -alias sfserver -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.crt" >/dev/null
"$keytool" -importcert -noprompt -alias sfserver -file "$dir/server.crt" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit >/dev/null
{ echo "127.0.0.1 localhost"; echo "127.0.0.1 $hosts"; } > "$dir/hosts"
echo "JVM options: -Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
