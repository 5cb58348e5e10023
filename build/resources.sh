#!/bin/bash
# Unpacks the support library AARs and runs aapt over the app's resources and assets and theirs.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=(-S src/main/res); pkgs=()
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../aar-x/$n/classes.jar)
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
done
mkdir -p $T/test-classes
for a in $T/aar-test/*.aar; do unzip -q -o -p $a classes.jar > $T/t.jar && (cd $T/test-classes && unzip -q -o ../t.jar); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/aar-x -F $T/classes/resources.ap_
for p in com.brabera.beepngo "${pkgs[@]}"; do
  mkdir -p $T/generated-sources/r/${p//.//}; sed "s/^package .*;/package $p;/" $T/aar-x/R.java > $T/generated-sources/r/${p//.//}/R.java
done
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.brabera.beepngo\n' "$PWD/$T/classes/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
