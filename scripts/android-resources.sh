#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs Debian's aapt,
# which writes R.java (for eldeno.noorex and every library package) and the
# resource package (.ap_) that Robolectric reads. Called by Maven (antrun).
set -euo pipefail
base="$1"; target="$base/target"
aars="$target/aars"; aarsTest="$target/aars-test"; unpacked="$target/aar-unpacked"
mkdir -p "$target/classes" "$target/test-classes" "$unpacked" "$target/generated-sources/r"
unpack() { # $1 = aar, $2 = classes folder
  local name; name=$(basename "$1" .aar)
  local dir="$unpacked/$name"
  if [ ! -f "$dir/.done" ] || [ "$1" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"; touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
resDirs=(); packages=()
for aar in "$aars"/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resDirs+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
if [ -d "$aarsTest" ]; then
  for aar in "$aarsTest"/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
fi
ap="$target/resources.ap_"
if [ -f "$ap" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$ap" 2>/dev/null | head -1)" ]; then
  exit 0
fi
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resDirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$ap"
