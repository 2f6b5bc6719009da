#!/usr/bin/env bash
# The start command: brings up the stand-in for the games portal's servers (server.py serving www/ on 127.0.0.1:443),
# launches the app under Robolectric (AppLauncher) with its JVM pointed at the stand-in, then stops the stand-in.
#   stubs/portal/start-app.sh [maven args...]     e.g. -o for an offline Maven
#   stubs/portal/start-app.sh --portal-only       brings the stand-in up and leaves it running; prints on stdout
#                                                 export PORTAL_ARGS='<JVM settings>' (use: eval "$(... --portal-only)")
# The certificate, trust store and hosts file are made once into stubs/portal/.run/. Port 443 needs root.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
PROJECT=$(cd "$HERE/../.." && pwd)
RUN=$HERE/.run
NAMES="m.games-portal.example archive.games-portal.example games-storage.example"
PASS=portal-stand-in

mkdir -p "$RUN"
if [ ! -f "$RUN/portal.jks" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=m.games-portal.example" \
        -addext "subjectAltName=DNS:m.games-portal.example,DNS:archive.games-portal.example,DNS:games-storage.example" \
        -keyout "$RUN/portal.key" -out "$RUN/portal.crt" 2>/dev/null
    keytool -importcert -noprompt -alias games-portal -file "$RUN/portal.crt" \
        -keystore "$RUN/portal.jks" -storetype JKS -storepass "$PASS" >/dev/null 2>&1
    echo "127.0.0.1 localhost $NAMES" > "$RUN/hosts"
fi
ARGS="-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/portal.jks -Djavax.net.ssl.trustStorePassword=$PASS"

answers() {
    curl -sf -o /dev/null --max-time 2 --cacert "$RUN/portal.crt" \
        --resolve m.games-portal.example:443:127.0.0.1 https://m.games-portal.example/tapsdk.json
}

STARTED=
if ! answers; then
    setsid python3 "$HERE/server.py" 443 "$HERE/www" "$RUN/portal.crt" "$RUN/portal.key" > "$RUN/server.log" 2>&1 &
    STARTED=$!
    echo "$STARTED" > "$RUN/server.pid"
    for _ in $(seq 50); do
        answers && break
        kill -0 "$STARTED" 2>/dev/null || { cat "$RUN/server.log" >&2; exit 1; }
        sleep 0.2
    done
    answers || { echo "portal stand-in does not answer; see $RUN/server.log" >&2; exit 1; }
fi

if [ "${1:-}" = "--portal-only" ]; then
    echo "portal stand-in up (pid $(cat "$RUN/server.pid"); stop: kill \$(cat $RUN/server.pid))" >&2
    echo "point a run at it: mvn -B test -Dportal.args=\"\$PORTAL_ARGS\"" >&2
    echo "export PORTAL_ARGS='$ARGS'"
    exit 0
fi

[ -n "$STARTED" ] && trap 'kill "$STARTED" 2>/dev/null; rm -f "$RUN/server.pid"' EXIT
cd "$PROJECT"
mvn -B -q test -Dtest=AppLauncher -DfailIfNoTests=false -Dportal.args="$ARGS" "$@"
