#!/bin/bash
# Starts the pinned OpenCode server (installed by install.sh) on 127.0.0.1 for AndCode's core.api
# client: `opencode serve --hostname 127.0.0.1 --port N`, run in the project directory DIR.
# Its model calls go to the LLMcode gateway stand-in (stubs/llmcode/server.py) at $LLMCODE_URL
# with the key $LLMCODE_KEY, through the `llmcode` provider of opencode.jsonc (this folder); the key
# is kept in the server's auth.json, where OpenCode keeps the key a client signs in with.
# The server keeps its config, data and sessions under STATE (HOME and XDG dirs point there) and
# stays offline: no models.dev catalogue fetch, no auto-update, no LSP downloads, no default
# plugins, no sharing, and the config dir counts as installed so it runs no npm install.
# $OPENCODE_SERVER_PASSWORD, when set, makes the server ask for Basic auth (user opencode).
# Usage: stubs/opencode/start.sh [--port N] [--dir DIR] [--state STATE]
#   defaults: port 4096 (0 = a free port), DIR = the current directory, STATE = stubs/opencode/state
# The server prints `opencode server listening on http://127.0.0.1:PORT` when it is up.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=4096; dir=$PWD; state=$here/state
while [ $# -gt 0 ]; do
  case $1 in
    --port) port=$2; shift 2;; --dir) dir=$2; shift 2;; --state) state=$2; shift 2;;
    *) echo "usage: $0 [--port N] [--dir DIR] [--state STATE]" >&2; exit 2;;
  esac
done
bin=$here/node_modules/.bin/opencode
[ -x "$bin" ] || { echo "OpenCode is not installed: run $here/install.sh" >&2; exit 1; }
url=${LLMCODE_URL:-http://127.0.0.1:8787}; key=${LLMCODE_KEY:-sk-dev}
mkdir -p "$state/config/opencode/node_modules" "$state/data/opencode" "$state/cache" "$state/state"
# Both of the server's config readers take opencode.jsonc from the config dir; the newer one does
# not expand {env:...}, so the URL is written in.
sed -e "s|{env:LLMCODE_URL}|$url|g" "$here/opencode.jsonc" > "$state/config/opencode/opencode.jsonc"
printf '{"llmcode":{"type":"api","key":"%s"}}\n' "$key" > "$state/data/opencode/auth.json"
# The server installs @opencode-ai/plugin into its config dir unless the lock lists it.
echo '{"lockfileVersion":3,"packages":{"":{"dependencies":{"@opencode-ai/plugin":"*"}}}}' \
  > "$state/config/opencode/package-lock.json"
export HOME=$state XDG_CONFIG_HOME=$state/config XDG_DATA_HOME=$state/data \
  XDG_CACHE_HOME=$state/cache XDG_STATE_HOME=$state/state \
  OPENCODE_DISABLE_MODELS_FETCH=1 OPENCODE_DISABLE_AUTOUPDATE=1 OPENCODE_DISABLE_LSP_DOWNLOAD=1 \
  OPENCODE_DISABLE_DEFAULT_PLUGINS=1
cd "$dir"
exec "$bin" serve --hostname 127.0.0.1 --port "$port"
