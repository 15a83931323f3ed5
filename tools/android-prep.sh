#!/usr/bin/env bash
# Android build steps Maven can't do itself; run by exec-maven-plugin in generate-sources.
#   1. unzip each AAR that maven-dependency-plugin copied to target/aar-files/{main,test}/
#      and put its classes.jar (+ libs/*.jar) into target/classes or target/test-classes;
#   2. aapt (Debian's `aapt` + `android-framework-res`): R.java for the app and for every
#      library package (--extra-packages), and the binary resource apk Robolectric loads;
#   3. write com/android/tools/test_config.properties for Robolectric.
# Usage: android-prep.sh <basedir> <builddir>
set -euo pipefail
base=${1:-$(pwd)}
build=${2:-$base/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# Debian packages: aapt (+ android-libaapt), android-framework-res (API 29), unzip.
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ] || ! command -v unzip >/dev/null; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-prep: installing aapt android-framework-res unzip" >&2
    { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip; } >&2
  fi
fi
command -v aapt >/dev/null || { echo "android-prep: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

aar_dir=$build/aar
gen=$build/generated-sources/r
out=$build/android
mkdir -p "$aar_dir" "$gen" "$out" "$build/classes" "$build/test-classes"

# 1. AARs -> classes
unpack() {  # $1 = main|test  $2 = class output dir
  local f name d
  for f in "$build/aar-files/$1"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); d=$aar_dir/$1/$name
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$f" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
      done
      touch "$d/.done"
    fi
  done
}
unpack main "$build/classes"
unpack test "$build/test-classes"

# 2. aapt: app res first (it wins), then every library's res as overlays.
#    Library res may use attributes newer than Debian's framework-res (API 29),
#    e.g. android:lStar (31), and the <id name=".."/> tag that aapt1 does not know;
#    so aapt reads filtered copies (see filter_res).
res_args=(-S "$base/src/main/res")
pkgs=()
filter_res() {  # copy res dir $1 to $2, rewriting what aapt1 + API-29 framework-res reject
  rm -rf "$2"; cp -r "$1" "$2"
  local x
  for x in $(grep -rlE 'android:lStar|<id name=' "$2" || true); do
    sed -i -E '
      /<attr name="android:lStar"[^>]*\/>/d
      /<item name="android:lStar"/d
      s/ android:lStar="[^"]*"//g
      s/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' "$x"
  done
}
for kind in main test; do
  for d in "$aar_dir/$kind"/*/; do
    [ -d "$d" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      filter_res "$d/res" "$d/res-filtered"
      res_args+=(-S "$d/res-filtered")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'dev.win95.launcher' | paste -sd: -)
rm -rf "$gen"/*
# API-29 framework-res has no foregroundServiceType "specialUse" (API 34): aapt reads a copy without it.
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -A "$base/src/main/assets" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$out/resources.ap_"

# 3. Robolectric's binary-resources config (read from the test class path). Robolectric 4.18.1's
#    DefaultManifestFactory reads exactly these three keys (android_merged_assets is not read).
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=dev.win95.launcher
EOF
echo "android-prep: $(ls "$build/aar-files/main" | wc -l) main AARs, $(ls "$build/aar-files/test" 2>/dev/null | wc -l) test AARs, R for ${#pkgs[@]} packages"
