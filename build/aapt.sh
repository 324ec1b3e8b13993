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
    if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && unzip -q -o "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true); fi
    # aapt1 rejects <id name="x"/> in library values
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # aapt1 refuses a second definition of an enum attr that the app's attrs.xml defines (and pins)
      enums=$(grep -o '<attr name="[^"]*" format="enum"' "$B/src/main/res/values/attrs.xml" | cut -d'"' -f2 | paste -sd'|')
      [ -n "$enums" ] && find "$d/res" -path '*values*' -name '*.xml' -exec \
        perl -0pi -e "s#<attr format=\"enum\" name=\"($enums)\">.*?</attr>#<attr name=\"\$1\"/>#gs" {} +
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
    if [ -f "$d/classes.jar" ]; then (cd "$T/test-classes" && unzip -q -o "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true); fi
  fi
done
# aapt1 needs type 0x01 to be attr or empty: every type is pinned (res/values/public.xml) and 0x01
# stays empty, so a type that only an AAR brings (fragment's animator) is pinned here
mkdir -p "$T/aar-pins/values"
echo '<resources><public type="animator" name="fragment_close_enter" id="0x7f020000"/></resources>' > "$T/aar-pins/values/public.xml"
res+=(-S "$T/aar-pins")
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/app.ap_" --custom-package my.download ${pkgs:+--extra-packages "${pkgs#:}"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=my.download
P
