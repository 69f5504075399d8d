#!/usr/bin/env bash
# Runs a command while Debian's Janus listens on 127.0.0.1:8188, started from a fresh copy of
# janus-config/. Installs Janus when it is missing. Usage: ./with-janus.sh COMMAND [ARG...]
set -u
cd "$(dirname "$0")"
if ! command -v janus >/dev/null; then
    apt-get update -qq && apt-get install -y -qq janus >/dev/null || exit 1
fi
conf=$(mktemp -d)
cp janus-config/*.jcfg "$conf"
ulimit -c 0
janus -F "$conf" -o -D > "$conf/janus.log" 2>&1 &
pid=$!
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/8188) 2>/dev/null && break
    sleep 0.1
done
"$@"
rc=$?
kill "$pid"
wait "$pid" 2>/dev/null
rm -rf "$conf"
exit $rc
