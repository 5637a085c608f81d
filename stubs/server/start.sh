#!/usr/bin/env bash
# Stand-in for the positioning server, written for tests and local runs: starts it.
# Usage: stubs/server/start.sh [WORKDIR]      (default WORKDIR: <repo>/target/stub-server)
# Idempotent. In WORKDIR it keeps: ca.p12/ca.pem (the stand-in's own CA), server.p12 (key and
# certificate for gateway.example issued by that CA), truststore.jks (password changeit, only the
# CA), hosts (127.0.0.1 gateway.example), classes/, server.pid, server.log.
# Run the client JVM with:
#   -Djdk.net.hosts.file=WORKDIR/hosts -Djavax.net.ssl.trustStore=WORKDIR/truststore.jks
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DIR="${1:-$HERE/../../target/stub-server}"
mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"
HOST=gateway.example
PORT=44300
PASS=changeit
cd "$DIR"

# Keys and certificates, made once. The server certificate carries the SAN the client's host name
# check needs and the TLS server key usages; the CA is a v3 CA (basic constraints).
if [ ! -s server.p12 ] || [ ! -s ca.pem ] || [ ! -s truststore.jks ]; then
  rm -f ca.p12 ca.pem server.p12 server.csr server.pem truststore.jks
  keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Positioning Stand-in Test CA, O=Local Tests" \
    -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign \
    -keystore ca.p12 -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
  keytool -exportcert -rfc -alias ca -keystore ca.p12 -storepass "$PASS" -file ca.pem >/dev/null 2>&1
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$HOST, O=Local Tests" -keystore server.p12 -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
  keytool -certreq -alias server -keystore server.p12 -storepass "$PASS" -file server.csr >/dev/null 2>&1
  keytool -gencert -rfc -alias ca -keystore ca.p12 -storepass "$PASS" -infile server.csr -outfile server.pem \
    -validity 3650 -ext san=dns:$HOST -ext bc:c=ca:false -ext ku:c=digitalSignature,keyEncipherment \
    -ext eku=serverAuth >/dev/null 2>&1
  # The CA must be in the key store for keytool to accept the reply; the server serves only the
  # non-self-signed part of the chain (see StubPositioningServer.sslContext).
  keytool -importcert -noprompt -alias ca -file ca.pem -keystore server.p12 -storepass "$PASS" >/dev/null 2>&1
  keytool -importcert -noprompt -alias server -file server.pem -keystore server.p12 -storepass "$PASS" >/dev/null 2>&1
  keytool -importcert -noprompt -alias positioning-stand-in-ca -file ca.pem \
    -keystore truststore.jks -storetype JKS -storepass "$PASS" >/dev/null 2>&1
  echo "stand-in: made CA, server key and truststore in $DIR"
fi

# With jdk.net.hosts.file set, the client JVM resolves names from this file only.
{
  echo "127.0.0.1 $HOST"
  echo "127.0.0.1 localhost"
  h="$(hostname 2>/dev/null || true)"
  if [ -n "$h" ] && [ "$h" != localhost ]; then echo "127.0.0.1 $h"; fi
} > hosts

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
ours() { [ -s server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null \
  && tr '\0' ' ' < "/proc/$(cat server.pid)/cmdline" 2>/dev/null | grep -q StubPositioningServer; }

if ours && port_open; then
  echo "stand-in: already running (pid $(cat server.pid)) on https://$HOST:$PORT"
  exit 0
fi
rm -f server.pid

mkdir -p classes
javac -nowarn -d classes "$HERE/StubPositioningServer.java"
nohup java -cp classes StubPositioningServer 127.0.0.1 "$PORT" "$DIR/server.p12" "$PASS" \
  "$HERE/radiomap.csv" >> server.log 2>&1 < /dev/null &
echo $! > server.pid

for _ in $(seq 1 150); do
  if port_open; then
    echo "stand-in: running (pid $(cat server.pid)) on https://$HOST:$PORT, log $DIR/server.log"
    exit 0
  fi
  if ! kill -0 "$(cat server.pid)" 2>/dev/null; then break; fi
  sleep 0.2
done
echo "stand-in: failed to start; last log lines:" >&2
tail -n 20 server.log >&2 || true
exit 1
