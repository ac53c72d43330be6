#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, androidx.test's into target/aar-test-classes)
# and runs Debian's aapt over the app's resources and the AARs' res/ folders: R.java and target/resources.ap_.
set -euo pipefail
target=$(cd "$1" && pwd) framework=$2
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" "$target/aar-unpacked"
res=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  fi
  case "$name" in
    androidx.test.*) out="$target/aar-test-classes" ;;
    *) out="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages com.yunos.cloudkit:android.support.v7.appcompat
