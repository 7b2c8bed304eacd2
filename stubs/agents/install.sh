#!/bin/bash
# Installs the pinned Claude Code and Codex CLIs (npm @anthropic-ai/claude-code and @openai/codex at
# the versions package.json names) into stubs/agents/node_modules from the npm registry. npm picks
# each one's platform package (linux x64 or arm64) among its optional dependencies; those hold the
# native binaries the tests put into the guest as /usr/bin/claude and /usr/local/bin/codex.
# Usage: stubs/agents/install.sh [--if-absent]
set -euo pipefail
cd "$(dirname "$0")"
claude=$(node -p 'require("./package.json").dependencies["@anthropic-ai/claude-code"]')
codex=$(node -p 'require("./package.json").dependencies["@openai/codex"]')
have() {
  [ "$(node_modules/.bin/claude --version 2>/dev/null)" = "$claude (Claude Code)" ] &&
    [ "$(node_modules/.bin/codex --version 2>/dev/null)" = "codex-cli $codex" ]
}
if [ "${1:-}" = "--if-absent" ] && have; then exit 0; fi
npm install --no-audit --no-fund --no-package-lock --loglevel=error
have || { echo "claude $claude / codex $codex did not install" >&2; exit 1; }
echo "claude $claude and codex $codex installed in $PWD/node_modules"
