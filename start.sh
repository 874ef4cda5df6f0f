#!/usr/bin/env bash
# Starts the IDE with the Device SDK Manager plug-in, as `mvn -B verify` materialized it.
#
#   ./start.sh [--offline] [workspace]
#
# It starts the SDK repository stand-in (stubs/sdk-repository) on 127.0.0.1 and points the plug-in
# at it; with --offline it starts no stand-in, and the Device SDK Manager reads the offline SDK list.
# The workspace defaults to ./workspace. It uses the current display: where there is none, run it as
# `xvfb-run -a ./start.sh`.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
offline=false
if [ "${1:-}" = --offline ]; then
  offline=true
  shift
fi
workspace=${1:-$root/workspace}
product=$(ls -d "$root"/product/target/products/org.eclipse.mtj.ide/linux/gtk/*/ 2>/dev/null | head -n 1)
if [ -z "$product" ]; then
  echo "No product: build it first with mvn -B verify" >&2
  exit 1
fi
mkdir -p "$workspace"

# The external browser is the stand-in that records the addresses it is asked to open.
customization="$workspace/.browser-customization.ini"
echo "org.eclipse.ui.browser/browsers=<web-browsers current=\"0\"><external name=\"Stub browser\" location=\"$root/stubs/browser/record-url\" parameters=\"%URL%\"/></web-browsers>" > "$customization"

args=()
if ! $offline; then
  log=$(mktemp)
  java "-Dsdk.repository.home=$root/stubs/sdk-repository" "$root/stubs/sdk-repository/SdkRepository.java" > "$log" &
  repository=$!
  trap 'kill $repository 2>/dev/null; rm -f "$log"' EXIT
  until grep -q "stand-in at" "$log"; do
    kill -0 "$repository" 2>/dev/null || { echo "The SDK repository stand-in did not start" >&2; exit 1; }
    sleep 0.2
  done
  cat "$log"
  # p2 would rewrite the stand-in's http:// addresses to https://
  args+=(-Dp2.httpRule=allow "-Dorg.eclipse.mtj.ui.sdkRepository=$(grep -o 'http://[^ ]*' "$log")")
fi

java "${args[@]}" -jar "$product"/plugins/org.eclipse.equinox.launcher_*.jar \
  -data "$workspace" -pluginCustomization "$customization"
