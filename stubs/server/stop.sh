#!/usr/bin/env bash
# Stand-in for the positioning server, written for tests and local runs: stops the one that
# start.sh started in WORKDIR (by its pid file only).
# Usage: stubs/server/stop.sh [WORKDIR]       (default WORKDIR: <repo>/target/stub-server)
set -uo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DIR="${1:-$HERE/../../target/stub-server}"
PIDFILE="$DIR/server.pid"
if [ ! -s "$PIDFILE" ]; then echo "stand-in: not running (no $PIDFILE)"; exit 0; fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null && tr '\0' ' ' < "/proc/$PID/cmdline" 2>/dev/null | grep -q StubPositioningServer; then
  kill "$PID"
  for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; fi
  echo "stand-in: stopped (pid $PID)"
else
  echo "stand-in: pid $PID is not running"
fi
rm -f "$PIDFILE"
