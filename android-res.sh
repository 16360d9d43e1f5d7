#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the support libraries' AARs, puts their
# classes on the class paths, makes R and the resource package with Debian's aapt, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
cd target/aars
for f in *.aar; do mkdir -p "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; done
for d in */; do
  [ -f "$d/classes.jar" ] || continue
  case $d in androidx.test.*) out=../test-classes;; *) out=../classes;; esac
  mkdir -p $out
  unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
done
cd ../..
res=()
for m in appcompat-v7 support-compat recyclerview-v7 coordinatorlayout; do
  res+=(-S "target/aars/com.android.support.$m/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.swiperefreshlayout \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.baidu.wifiblecollector
PROPS
