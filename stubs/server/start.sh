#!/bin/bash
# Starts the stand-in for the hosted PBX portal (not the real portal) in the background.
# Makes its TLS files in target/tls if absent, builds it, starts it on 127.0.0.1 (HTTPS 443,
# socket.io 8001), writes target/server.pid and waits until both ports answer.
# The app's JVM then needs:
#   -Djdk.net.hosts.file=stubs/server/hosts
#   -Djavax.net.ssl.trustStore=stubs/server/target/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# Settings (environment): PORTAL_HTTPS_PORT, PORTAL_SOCKET_PORT, PORTAL_TOKEN_LIFETIME (seconds), PORTAL_SEED.
set -e
cd "$(dirname "$0")"
HTTPS_PORT=${PORTAL_HTTPS_PORT:-443}
SOCKET_PORT=${PORTAL_SOCKET_PORT:-8001}
PASS=changeit
TLS=target/tls

if [ -f target/server.pid ] && kill -0 "$(cat target/server.pid)" 2>/dev/null; then
    echo "portal stand-in already running (pid $(cat target/server.pid))"
    exit 0
fi

mkdir -p target
if [ ! -f "$TLS/truststore.p12" ]; then
    rm -rf "$TLS"
    mkdir -p "$TLS"
    keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=portal.example, O=Portal stand-in" \
        -ext "san=dns:portal.example,dns:mlp.example,dns:mlp.provider.example,dns:localhost,ip:127.0.0.1" \
        -keystore "$TLS/portal.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
    keytool -exportcert -rfc -alias portal -keystore "$TLS/portal.p12" -storepass "$PASS" -file "$TLS/portal.pem" >/dev/null 2>&1
    keytool -importcert -noprompt -alias portal -file "$TLS/portal.pem" \
        -keystore "$TLS/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi

mvn -q -B package > target/build.log 2>&1 || { cat target/build.log >&2; exit 1; }

java -Dportal.seed=seed.json -Dportal.keystore="$TLS/portal.p12" -Dportal.keystorePassword="$PASS" \
    -Dportal.httpsPort="$HTTPS_PORT" -Dportal.socketPort="$SOCKET_PORT" \
    -jar target/portal-server.jar > target/server.log 2>&1 &
echo $! > target/server.pid

for _ in $(seq 1 120); do
    if ! kill -0 "$(cat target/server.pid)" 2>/dev/null; then
        echo "portal stand-in failed to start:" >&2
        cat target/server.log >&2
        exit 1
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$HTTPS_PORT") 2>/dev/null && (exec 3<>"/dev/tcp/127.0.0.1/$SOCKET_PORT") 2>/dev/null \
        && grep -q "portal stand-in ready" target/server.log; then
        echo "portal stand-in running (pid $(cat target/server.pid), https $HTTPS_PORT, socket.io $SOCKET_PORT)"
        exit 0
    fi
    sleep 0.5
done
echo "portal stand-in did not answer in time" >&2
kill "$(cat target/server.pid)" 2>/dev/null
rm -f target/server.pid
exit 1
