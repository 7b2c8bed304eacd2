#!/bin/bash
# Installs the pinned OpenCode server, npm package opencode-ai at the exact version package.json
# names, into stubs/opencode/node_modules from the npm registry. npm picks its platform package
# (opencode-linux-x64[-baseline] or opencode-linux-arm64, same version) among the optional
# dependencies; opencode-ai's postinstall links that binary to node_modules/.bin/opencode.
# Usage: stubs/opencode/install.sh [--if-absent]   (--if-absent: nothing to do when the pinned version is there)
set -euo pipefail
cd "$(dirname "$0")"
want=$(node -p 'require("./package.json").dependencies["opencode-ai"]')
have() { [ "$(node_modules/.bin/opencode --version 2>/dev/null)" = "$want" ]; }
if [ "${1:-}" = "--if-absent" ] && have; then exit 0; fi
npm install --no-audit --no-fund --no-package-lock --loglevel=error
# npm releases that hold back install scripts leave the placeholder binary: run the postinstall.
have || (cd node_modules/opencode-ai && node postinstall.mjs)
have || { echo "opencode $want did not install" >&2; exit 1; }
echo "opencode $want installed in $PWD/node_modules"
