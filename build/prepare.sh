#!/usr/bin/env bash
# Prepares the Android parts of the build (run by Maven in the initialize phase):
# the AARs' classes go onto the class path (target/classes), Debian's aapt links the app's
# resources with every AAR's res/ into R classes and the resource APK that Robolectric loads,
# and test_config.properties tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-test-config/com/android/tools"
res_args=()
packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for lib in "$aar"/libs/*.jar; do
    [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes"
  done
  if [ -d "$aar/res" ]; then
    # aapt 10 does not know <id name="x"/> in values files; <item type="id"> means the same.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

# The framework-res.apk of API 29 does not know the microphone service type (API 30); the copy that
# aapt links leaves it out, and Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"

# src/test/res holds resources that only tests read (font families for FontParser); they go into the
# same resource APK.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" -S src/main/res -S src/test/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.apk"

cat > "$target/generated-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.miteto.iblink
PROPS
