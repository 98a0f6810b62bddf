#!/bin/bash
# Stand-in for the chat service's hosting: makes a self-signed certificate for the service's names,
# then starts or stops the XMPP server (Debian's prosody with prosody.cfg.lua) and the backend
# stand-in (Backend.java) on this machine.
#
# Usage: servers.sh start|stop
# The run folder is $AJOY_SERVERS_DIR, by default target/servers of the project. It holds the
# certificate, the key stores, prosody's data, the uploads, the records, the logs and the pidfiles.
# The JVMs that talk to the servers need:
#   -Djdk.net.hosts.file=<this folder>/hosts
#   -Djavax.net.ssl.trustStore=<run folder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit

set -e

HERE=$(cd "$(dirname "$0")" && pwd -P)
RUN=${AJOY_SERVERS_DIR:-$HERE/../../target/servers}
mkdir -p "$RUN"
RUN=$(cd "$RUN" && pwd -P)
export AJOY_SERVERS_DIR=$RUN

NAMES="DNS:chat-service.example,DNS:xmpp.chat-service.example,DNS:app-backend.example,DNS:backend.example"

running()
{
    [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null
}

port_open()
{
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

free_port()
{
    if port_open "$1"
    then
        echo "Port $1 is taken by a process that is not of run folder $RUN" >&2
        exit 1
    fi
}

make_certificate()
{
    if [ ! -f "$RUN/cert.pem" ] || [ ! -f "$RUN/key.pem" ]
    then
        rm -f "$RUN/backend.p12" "$RUN/truststore.p12"
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$RUN/key.pem" -out "$RUN/cert.pem" \
            -subj "/CN=chat-service.example" -addext "subjectAltName=$NAMES" 2>/dev/null
    fi
    if [ ! -f "$RUN/backend.p12" ]
    then
        openssl pkcs12 -export -in "$RUN/cert.pem" -inkey "$RUN/key.pem" -name backend \
            -passout pass:changeit -out "$RUN/backend.p12"
    fi
    if [ ! -f "$RUN/truststore.p12" ]
    then
        keytool -importcert -noprompt -alias chat-service -file "$RUN/cert.pem" -keystore "$RUN/truststore.p12" \
            -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
}

wait_for()
{
    # wait_for <name> <port> <pid> <log>
    for _ in $(seq 1 120)
    do
        if port_open "$2"
        then
            return 0
        fi
        if ! kill -0 "$3" 2>/dev/null
        then
            break
        fi
        sleep 0.5
    done
    echo "$1 did not start on port $2; see $4" >&2
    tail -n 20 "$4" >&2 || true
    exit 1
}

start()
{
    make_certificate
    mkdir -p "$RUN/prosody-data"

    local prosody_pid backend_pid
    if running "$RUN/prosody.pid"
    then
        prosody_pid=$(cat "$RUN/prosody.pid")
    else
        free_port 5223
        rm -f "$RUN/prosody.pid"
        # prosody writes its pidfile itself (see prosody.cfg.lua)
        nohup prosody --config "$HERE/prosody.cfg.lua" -F >"$RUN/prosody.out" 2>&1 </dev/null &
        prosody_pid=$!
    fi
    if running "$RUN/backend.pid"
    then
        backend_pid=$(cat "$RUN/backend.pid")
    else
        free_port 443
        nohup java "$HERE/Backend.java" "$RUN" "$HERE" >"$RUN/backend.log" 2>&1 </dev/null &
        backend_pid=$!
        echo $backend_pid >"$RUN/backend.pid"
    fi

    wait_for prosody 5223 "$prosody_pid" "$RUN/prosody.log"
    wait_for backend 443 "$backend_pid" "$RUN/backend.log"

    echo "Servers running, run folder $RUN"
    echo "Trust store: $RUN/truststore.p12 (PKCS12, password changeit)"
    echo "JVM flags: -Djdk.net.hosts.file=$HERE/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
}

stop_one()
{
    # stop_one <name> <pidfile>
    if running "$2"
    then
        local pid
        pid=$(cat "$2")
        kill "$pid"
        for _ in $(seq 1 40)
        do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.25
        done
        if kill -0 "$pid" 2>/dev/null
        then
            kill -9 "$pid"
        fi
        echo "$1 stopped"
    fi
    rm -f "$2"
}

stop()
{
    stop_one backend "$RUN/backend.pid"
    stop_one prosody "$RUN/prosody.pid"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    *) echo "Usage: $0 start|stop" >&2; exit 2 ;;
esac
