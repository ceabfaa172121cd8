#!/bin/sh
# Build step run by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aars
# (and target/test-aars), puts their classes on the class path, mends what Debian's aapt (v1)
# rejects in their resources, then compiles the app's, Capacitor's and the AARs' resources into
# target/resources.ap_ with the R classes that the compiled code reads, and tells Robolectric where
# they are. Usage: scripts/android-resources.sh <capacitor src/main dir>
set -e
cap="$1"
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=""
for dir in aars test-aars; do
  out=$t/classes
  [ $dir = test-aars ] && out=$t/test-classes
  for f in $t/$dir/*.aar; do
    [ -f "$f" ] || continue
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ -d "$d/res" ]; then
      res="$res -S $d/res"
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" $res \
  -A "$cap/assets" -J $t/generated-sources/aapt --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.activity:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.coordinatorlayout:androidx.work:androidx.startup \
  -F $t/resources.ap_
# core reads ColorStateListItem_android_lStar on API 31+; it is the index of ColorStateListItem_lStar.
sed -i 's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  $t/generated-sources/aapt/androidx/core/R.java
base=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_merged_assets=$cap/assets
android_custom_package=com.velbevia.mobile
PROPS
