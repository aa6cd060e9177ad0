#!/usr/bin/env bash
# Generates R (app package and every AAR package with resources) and the resources .ap_ with Debian's aapt,
# and puts the support library's classes (each AAR's classes.jar) into the main output directory.
# androidx.test:monitor's classes.jar, which only the tests use, is copied to <AAR dir>/androidx-test-monitor.jar.
# Usage: aapt.sh <AAR dir> <R source dir> <resources .ap_> <classes dir>
set -euo pipefail
aars=$1 gen=$2 apk=$3 classes=$4
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$classes"
res_args=() packages=()
find "$aars" -name '*.aar' | while IFS= read -r aar; do
  dir=${aar%.aar}
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
done
while IFS= read -r dir; do
  case "$dir" in
    */androidx/test/monitor/*) cp "$dir/classes.jar" "$aars/androidx-test-monitor.jar"; continue ;;
    */androidx/*) continue ;;
  esac
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && unzip -qo "$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$apk"
