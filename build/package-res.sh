#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars,
# adds their classes to target/classes, and packages the app's, Capacitor's and the AARs'
# resources with aapt into target/resources.ap_, generating the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes"
res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 takes no <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app compiles against its committed R, which public.xml keeps in step with this table.
rm "$T/generated-sources/r/com/evsadex/find/R.java"
