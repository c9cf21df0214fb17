#!/usr/bin/env bash
# Part of the Salesforce org stand-in (stubs/sfserver), which keeps an org in memory for running the
# program's org jobs here, and of the Google stand-in (stubs/google). Makes, in the given folder, what a JVM
# needs to reach the stand-ins under the real host names: server.p12 (the stand-ins' key and self-signed
# certificate, SAN for the hosts below), truststore.p12 (that certificate, for the program's JVM) and hosts
# (for -Djdk.net.hosts.file: the Salesforce names -> 127.0.0.1, the Google names -> 127.0.0.2).
# Passwords of both stores: changeit.
# Usage: setup.sh <folder> [instance host, default stub-org.my.salesforce.com]
set -euo pipefail
dir=${1:?usage: setup.sh <folder> [instance-host]}
instance=${2:-stub-org.my.salesforce.com}
hosts="login.salesforce.com test.salesforce.com $instance connect.oauthproxy.example"
google="accounts.google.com oauth2.googleapis.com www.googleapis.com openidconnect.googleapis.com sheets.googleapis.com"
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
san="dns:localhost,ip:127.0.0.1,ip:127.0.0.2"
for h in $hosts $google; do san="$san,dns:$h"; done
"$keytool" -genkeypair -alias sfserver -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$dir/server.p12" -storepass changeit -keypass changeit \
  -dname "CN=$instance, OU=Org stand-in, O=Renrotix tests" -ext "SAN=$san" >/dev/null
"$keytool" -exportcert -alias sfserver -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.crt" >/dev/null
"$keytool" -importcert -noprompt -alias sfserver -file "$dir/server.crt" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit >/dev/null
{ echo "127.0.0.1 localhost"; echo "127.0.0.1 $hosts"; echo "127.0.0.2 $google"; } > "$dir/hosts"
echo "JVM options: -Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
