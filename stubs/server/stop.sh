#!/bin/bash
# Stops the stand-in for the hosted PBX portal started by start.sh.
cd "$(dirname "$0")"
[ -f target/server.pid ] || exit 0
PID=$(cat target/server.pid)
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 40); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.25
    done
    kill -9 "$PID" 2>/dev/null
fi
rm -f target/server.pid
