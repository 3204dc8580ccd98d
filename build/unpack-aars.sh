#!/bin/bash
# Unpacks each AAR under target/aar/NAME, merges every classes.jar and libs/*.jar into
# target/classes (the module's jar), and makes target/framework.apk from android-all 13's
# resources.arsc and manifest, stored uncompressed, for aapt2's -I.
set -e
t=$1
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes"
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$t/classes"
  done
done
rm -rf "$t/fw" && mkdir -p "$t/fw"
unzip -qo "$t/android-all-13.jar" resources.arsc AndroidManifest.xml -d "$t/fw"
(cd "$t/fw" && rm -f ../framework.apk && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)
