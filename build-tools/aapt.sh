#!/usr/bin/env bash
# Unpacks the AARs Maven resolved onto the class paths and runs Debian's aapt, which writes
# R.java for the app (and an identical io.agora.openvcall.R) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
runtime=$(tr ':' '\n' < $T/aars-runtime.txt | sed '/^$/d')
testonly=$(tr ':' '\n' < $T/aars-test.txt | sed '/^$/d' | grep -vxF -f <(echo "$runtime") || true)

stamp=$(printf '%s\n%s\n' "$runtime" "$testonly" | md5sum | cut -d' ' -f1)
if [ "$(cat $T/aars.stamp 2>/dev/null)" != "$stamp" ]; then
  rm -rf $T/aars $T/classes $T/test-classes
  mkdir -p $T/aars $T/classes $T/test-classes
  unpack() { # aar, classes dir
    local d=$T/aars/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
    done
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>
    if [ -d "$d/res" ]; then
      grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    fi
  }
  for a in $runtime; do unpack "$a" $T/classes; done
  for a in $testonly; do unpack "$a" $T/test-classes; done
  echo "$stamp" > $T/aars.stamp
fi

res=() pkgs=io.agora.openvcall
for a in $runtime; do
  case "$a" in */com/android/support/*|*/android/arch/*) continue;; esac  # classes only: their res clash with androidx
  d=$T/aars/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F $T/resources.ap_
