#!/bin/sh
# Build-time setting (nothing made here is committed): a hosts file that points every host name of the app
# at this machine, and a self-signed key for the stand-in server whose SAN lists them, with its trust store.
#   usage: gen-net.sh [outdir]   (host names read from hosts.txt beside this script)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-target/net}
mkdir -p "$OUT"
HOSTS=$(grep -v '^#' "$HERE/hosts.txt" | tr -s ' \n' '  ')
# kept while the host list is unchanged: a running stand-in server keeps serving the same key
if [ -f "$OUT/stub-trust.p12" ] && [ "$OUT/hosts" -nt "$HERE/hosts.txt" ]; then exit 0; fi
KEYTOOL=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
rm -f "$OUT/stub-server.p12" "$OUT/stub-trust.p12" "$OUT/stub.pem" "$OUT/hosts"
SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)dns:localhost,ip:127.0.0.1
$KEYTOOL -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=fleet stand-in" \
  -ext "SAN=$SAN" -keystore "$OUT/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
$KEYTOOL -exportcert -rfc -alias stub -keystore "$OUT/stub-server.p12" -storepass changeit -file "$OUT/stub.pem"
$KEYTOOL -importcert -noprompt -alias stub -file "$OUT/stub.pem" -keystore "$OUT/stub-trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
# for -Djdk.net.hosts.file, which replaces the system resolver: list localhost and this machine too
{ echo "127.0.0.1 localhost $(uname -n)"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"
echo "gen-net: $(echo $HOSTS | wc -w) hosts -> $OUT"
