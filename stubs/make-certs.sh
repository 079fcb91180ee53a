#!/usr/bin/env bash
# Stands in for the public certificates of files.example and imap.gmail.com: makes the stand-ins'
# own certificate (server.p12, used by Stubs) and a trust store holding it (truststore.p12, for
# -Djavax.net.ssl.trustStore=<dir>/truststore.p12), both with the password "changeit".
# Usage: make-certs.sh <dir>. Does nothing when both files are there.
set -euo pipefail
dir=$1
[ -e "$dir/server.p12" ] && [ -e "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.crt" "$dir/truststore.p12"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
  -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in servers" \
  -ext "SAN=dns:belvonor.example,dns:stats-server.example,dns:files.example,dns:imap.gmail.com,dns:localhost,ip:127.0.0.1" \
  > "$dir/make-certs.log" 2>&1
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stand-in \
  -file "$dir/server.crt" >> "$dir/make-certs.log" 2>&1
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias stand-in -file "$dir/server.crt" >> "$dir/make-certs.log" 2>&1
