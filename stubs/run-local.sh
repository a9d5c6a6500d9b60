#!/usr/bin/env bash
# Starts the program on this Linux machine with the stand-ins from stubs/: the account server (API center,
# gateway, updates, rule sets) with the sample nodes, the TUN-service core for TUN mode, and the program
# itself, whose VPN core (stubs/core) and pipe API (libkernel32 + StdCall) are found through their settings.
# Sign in with the code "demo", then demo@example.com / demo123. Ctrl-C stops everything.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-18080}
export PIPE_DIR="$PWD/target/pipes" ANYNETGO_CORE_BASE="$PWD/target/run-home/core"
export ANYNETGO_SERVICE="$PWD/stubs/core/anynetgo-core" ANYNETGO_DAEMON="$PWD/stubs/core/anynetgo-core"
mvn -B -q compile
mkdir -p "$PIPE_DIR" target/run-home
python3 stubs/account-server/account_server.py --port "$port" --nodes stubs/account-server/sample-nodes.json \
    --user demo@example.com:demo123 --code demo >target/run-home/account-server.log 2>&1 &
server=$!
# The TUN service (Windows' SysHelperSvc) that TUN mode connects to; system-proxy mode starts its own core.
stubs/core/anynetgo-core service --base target/run-home/service >target/run-home/service.log 2>&1 &
service=$!
trap 'kill $server $service 2>/dev/null' EXIT
mvn -B -q exec:exec@run -Drun.server="http://127.0.0.1:$port" -Drun.code="${1:-}"
