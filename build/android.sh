#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path (their classes.jar and libs/*.jar,
# META-INF/*.kotlin_module kept) and links the app's and the libraries' resources with aapt into
# target/resources.ap_, compiling the libraries' R classes that their code reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
unpack() { # aar, destination classes folder
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -rf "$tmp"
}
mkdir -p $T/classes $T/test-classes
if [ ! -f $T/classes/.aars ]; then
  for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
  touch $T/classes/.aars
fi
if [ ! -f $T/test-classes/.aars ]; then
  for a in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
  done
  touch $T/test-classes/.aars
fi

# The framework table: aapt can read android-all 14's, not 15's (the ids of framework attributes
# are the same on every level).
fw=$T/framework/android-14
if [ ! -f $fw/resources.arsc ]; then
  mkdir -p $fw && unzip -q -o $T/framework/android-all-*.jar resources.arsc AndroidManifest.xml -d $fw
fi

# Each library's res/ in a staged copy (aapt v1 reads no bare <id name=".."/>), and the packages
# whose R the library code reads.
rm -rf $T/res-libs $T/generated-r && mkdir -p $T/res-libs $T/generated-r
args=() pkgs=()
for a in $T/aars/main/*.aar; do
  d=$T/res-libs/$(basename "$a" .aar)
  unzip -q -o "$a" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    args+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I $fw --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-r -F $T/resources.ap_
# The app's own R.java stays the one in src/main/java.
rm -f $T/generated-r/app/bramp/android/R.java
javac -nowarn -d $T/classes $(find $T/generated-r -name R.java)
