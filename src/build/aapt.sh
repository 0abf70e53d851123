#!/usr/bin/env bash
# Compiles the app's and the AARs' Android resources with Debian's aapt into target/resources.ap_
# and writes R.java for every library package to target/generated-sources/r (the app's own R
# classes are committed, their ids pinned in src/main/res/values/public.xml).
# Called by exec-maven-plugin in generate-sources; $1 = ${project.build.directory}
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
res_args=(-S "$base/src/main/res")
pkgs=()
for dir in "$target"/aars/* "$target"/aars-test/*; do
  [ -d "$dir" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$framework" \
  -F "$target/resources.ap_" \
  -J "$gen" -m --extra-packages "$extra" --non-constant-id
rm -rf "$gen/io/evvitra"
echo "aapt: resources.ap_ and R for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
