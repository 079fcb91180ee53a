#!/usr/bin/env bash
# Steps of the Maven build that Maven cannot do by itself (generate-sources phase):
# unpack the support-library AARs, let aapt v1 make R and the resource apk, put the AARs'
# classes on the class path, and build the native engine.
# Usage: prepare.sh <target directory>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <aar folder> <unpack folder> <classes folder>
  local from=$1 to=$2 classes=$3
  mkdir -p "$to" "$classes"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    local name dir
    name=$(basename "$aar" .aar)
    dir=$to/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
    fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd "$classes" && jar xf "$j")
    done
    rm -rf "$classes/META-INF"
  done
}

unpack "$target/aar-files" "$target/aar" "$target/classes"
unpack "$target/test-aar-files" "$target/test-aar" "$target/test-classes"

# R for the app and every library package, and the resource apk
packages=()
res_args=(-S "$base/src/main/res")
for dir in "$target"/aar/*/; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# the stand-in servers' certificate and the trust store the tests use (stubs/)
bash "$base/stubs/make-certs.sh" "$target/stubs" > /dev/null

# the native engine
cmake -S "$base/src/main/cpp" -B "$target/native-build" -DCMAKE_BUILD_TYPE=Release \
  -DOUTPUT_DIR="$target/native" > "$target/native-build.log"
cmake --build "$target/native-build" -j2 >> "$target/native-build.log"
