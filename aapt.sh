#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR dependency to
# target/aar/<scope>/<groupId>.<artifactId>-<version>.aar.
set -euo pipefail
shopt -s nullglob
T=target
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# 1. Explode each AAR; its classes.jar (+ libs/*.jar) goes into the output dir that javac and
#    surefire already use (test-scope AARs into test-classes).
res=() pkgs=()
for a in $T/aar/{compile,runtime,provided,test}/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in */test/*) out=$T/test-classes ;; *) out=$T/classes
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(pkg_of "$d/AndroidManifest.xml")") ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d $out; done
done

# 2. aapt: app res first (wins), every AAR res as overlay; R for the app and library packages.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r -F $T/resources.ap_

# 3. Point Robolectric (binary resources mode) at them.
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
EOP
