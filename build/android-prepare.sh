#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs and the pull-to-refresh apklib,
# puts their classes into target/classes, and makes R (app + libraries) and target/resources.ap_ with Debian's aapt.
set -euo pipefail
T=target; AAR=$T/aar; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S src/main/res); PKGS=(com.quabevik.libmarsview)
for a in $AAR/*.aar $AAR/*.apklib; do
  d=${a%.*}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/classes/META-INF
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=cn.bribetec.mby\n' "$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
