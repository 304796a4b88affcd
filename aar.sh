#!/bin/bash
# Build step that Maven runs (pom.xml): puts the classes of each AAR in target/aar onto the class
# path (target/classes) and compiles the app's resources with those of the AARs that have some
# through Debian's aapt: R classes in target/generated-sources/r and the resource apk target/app.apk.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/app.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The first commit's Manifest.java is the one compiled.
rm -f target/generated-sources/r/ch/dortero/android/Manifest.java
