#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes.jar on the class path
# (target/classes) and runs Debian's aapt over the app's and the libraries' resources: R for the
# app and each library package, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/../target"
res=() pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F LottoDrawMachine.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
