#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven fetched into
# target/aar (classes into target/classes, res for aapt), then makes R and the resource
# package (target/app.ap_) with Debian's aapt, and tells Robolectric where they are.
set -e
T=$1; FW=$2; B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
pkgs=""; res=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && unzip -q -o "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && unzip -q -o "$d/classes.jar" -x 'META-INF/*'); fi
    # aapt1 rejects <id name="x"/> in library values
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# AARs that only the tests use (Robolectric's androidx.test): classes onto the test class path
mkdir -p "$T/test-classes"
for a in "$T"/aar-test/*.aar; do
  [ -e "$a" ] && [ ! -e "$T/aar/$(basename "$a")" ] || continue
  d="$T/aar-x/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && unzip -q -o "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$T/test-classes" && unzip -q -o "$d/classes.jar" -x 'META-INF/*'); fi
  fi
done
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/app.ap_" ${pkgs:+--extra-packages "${pkgs#:}"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=my.download
P
