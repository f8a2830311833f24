#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, test ones into
# target/aar-test-classes) and runs aapt over the app's res and theirs: R for the app and each
# library package, and target/resources.ap_ for Robolectric.
# Usage: bash tools/android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
build=$2
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v "$aapt" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

# unpack <dir of .aar files> <dir to unpack each into> <dir for their classes>
unpack() {
  local from=$1 to=$2 classes=$3 aar name
  mkdir -p "$to" "$classes"
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    rm -rf "${to:?}/$name"
    unzip -q -o "$aar" -d "$to/$name"
    for jar in "$to/$name/classes.jar" "$to/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
  return 0
}
unpack "$build/aar-files" "$build/aar" "$build/classes"
unpack "$build/aar-test-files" "$build/aar-test" "$build/aar-test-classes"

# The app's res wins; each library's res is an overlay.
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$build"/aar/*/; do
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$build/generated-sources/r"
mkdir -p "$build/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_"
