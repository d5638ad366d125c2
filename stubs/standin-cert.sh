#!/usr/bin/env bash
# Stand-in TLS identity for the backend stand-in (stubs/kotlin/.../backend): one self-signed key for
# every host the app names, and a trust store holding its certificate, which the test JVM and the
# start trust through -Djavax.net.ssl.trustStore. Made once per build directory.
set -euo pipefail
out=$1
[ -s "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/standin.p12" "$out/standin.crt"
hosts="app-backend.example push-backend.example inbox-service.example ai-browser.example updates.example suggestqueries.google.com localhost"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=browser23 stand-in" \
  -ext "SAN=${san%,}" -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass changeit -file "$out/standin.crt"
keytool -importcert -alias standin -file "$out/standin.crt" -keystore "$out/trust.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
