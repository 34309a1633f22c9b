#!/usr/bin/env bash
# Run by Maven before compiling. Installs Debian's aapt and Capacitor (from npm) where missing,
# unpacks the androidx AARs that Maven copied to target/libs (their classes into target/classes),
# builds the resource apk and the libraries' R classes with aapt, and tells Robolectric where the
# apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
t=$top/target
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in "$t"/libs/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
(cd "$t/classes" && for jar in "$t"/libs/*.jar "$t"/aar/*/classes.jar "$t"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && jar xf "$jar"
done; rm -rf META-INF)

# aapt v1 reads ids only in its own syntax, and knows no android:lStar (API 31).
sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#' "$t"/aar/*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' "$t"/aar/core-*/res/values/values.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  -J "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -F "$t/resources.apk"
# androidx.core reads android:lStar by its index, so it goes back into the styleable.
perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n  public static final int ColorStateListItem_android_lStar = 2;/' \
  $(find "$t/generated-sources/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=dev.pages.readitback
END
