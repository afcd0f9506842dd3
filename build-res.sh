#!/bin/bash
# Run by Maven (generate-sources): unpacks every AAR that copy-dependencies put in target/aars, expands its
# classes into target/classes and runs Debian's aapt over the app's and the libraries' resources, which writes
# R for the app and for each library (target/gen) and the resource package target/resources.ap_ that Robolectric reads.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() packages=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
IFS=:
aapt package -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "${packages[*]}" -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
