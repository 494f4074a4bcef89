#!/usr/bin/env bash
# Starts the stand-ins (see README): makes the test certificate and truststore, builds the client
# stand-in jars and the release's upgrade.zip, and starts ApiStub on 127.0.0.1:443/80 in the background.
# Run from anywhere; does nothing that is already done. `stubs/start.sh stop` ends the ApiStub it started.
set -euo pipefail
cd "$(dirname "$0")/.."
WORK=stubs/work
PID_FILE=$WORK/api.pid
INSTALLED_VERSION=1.0.3
RELEASE_VERSION=$(sed -n 's/^new_version=//p' stubs/release.properties)
HOSTS="ovpn.corp.example ovpn-test.corp.example vpn-api.example vpn-api-test.example
       ovpn.vendor.example ovpn-test.vendor.example www.baidu.com"

running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

if [ "${1:-}" = "stop" ]; then
    if running; then kill "$(cat "$PID_FILE")"; echo "ApiStub stopped"; fi
    rm -f "$PID_FILE"
    exit 0
fi

mkdir -p "$WORK" target

if [ ! -f "$WORK/truststore.p12" ]; then
    san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
    rm -f "$WORK/server.p12"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=pm-launcher stand-in" \
        -ext "SAN=${san%,}" -keystore "$WORK/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$WORK/server.p12" -storepass changeit -file "$WORK/stub.crt"
    keytool -importcert -noprompt -alias stub -file "$WORK/stub.crt" -keystore "$WORK/truststore.p12" \
        -storetype PKCS12 -storepass changeit
fi

# build_client VERSION OUTDIR: yyvpn.jar and version.jar of the client stand-in at VERSION
build_client() {
    local src="$WORK/src-$1" classes="$WORK/classes-$1"
    rm -rf "$src" "$classes"
    cp -r stubs/client "$src"
    sed -i "s/@VERSION@/$1/" "$src/com/yy/pm/version/AppVersion.java"
    javac --release 8 -nowarn -d "$classes" $(find "$src" -name '*.java')
    jar cf "$2/yyvpn.jar" -C "$classes" com/yy/pm/ui
    jar cf "$2/version.jar" -C "$classes" com/yy/pm/version
}

# the installed client, kept in $WORK/installed and put in target/ when missing there
if [ ! -f "$WORK/installed/yyvpn.jar" ]; then
    mkdir -p "$WORK/installed"
    build_client "$INSTALLED_VERSION" "$WORK/installed"
fi
for jar in yyvpn.jar version.jar; do
    [ -f "target/$jar" ] || cp "$WORK/installed/$jar" target/
done
if [ ! -f "$WORK/upgrade.zip" ]; then
    mkdir -p "$WORK/release"
    build_client "$RELEASE_VERSION" "$WORK/release"
    jar cfM "$WORK/upgrade.zip" -C "$WORK/release" yyvpn.jar -C "$WORK/release" version.jar
fi

if ! running; then
    nohup java stubs/ApiStub.java > "$WORK/api.log" 2>&1 &
    echo $! > "$PID_FILE"
fi
for _ in $(seq 1 120); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
        echo "ApiStub is up (pid $(cat "$PID_FILE"))"
        exit 0
    fi
    running || break
    sleep 0.5
done
echo "ApiStub did not start; see $WORK/api.log" >&2
cat "$WORK/api.log" >&2
exit 1
