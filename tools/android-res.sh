#!/usr/bin/env bash
# Build step for a plain-Maven Android project (exec-maven-plugin, phase generate-sources).
#  1. unzip every AAR listed by dependency:build-classpath (target/aars.txt, in Maven's
#     resolution order) into target/aars/<name>/, and its classes.jar (+ libs/*.jar) into
#     target/classes; test-scoped AARs (target/test-aars.txt, e.g. androidx.test:monitor)
#     go to target/test-aar-classes (on surefire's class path, out of its test scan);
#  2. run Debian's aapt (v1) once over src/main/res + every AAR's res/, generating R.java
#     for the app and for every library package that has resources, and the binary
#     resource apk target/resources.ap_ that Robolectric loads (test_config.properties).
set -euo pipefail

basedir=${1:?usage: android-res.sh <basedir> [target dir]}
cd "$basedir"

target=${2:-target}
classes=$target/classes
test_classes=$target/test-aar-classes
gen=$target/generated-sources/r
apk=$target/resources.ap_
manifest=src/main/AndroidManifest.xml
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}

command -v "$aapt" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# <list file> -> prints one unpacked dir per AAR, in list order
unpack_all() {
  local list=$1 aar ver art grp dest
  [ -s "$list" ] || return 0
  tr ":" "\n" < "$list" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    ver=$(dirname "$aar"); art=$(dirname "$ver"); grp=$(dirname "$art")
    dest=$target/aars/$(basename "$grp").$(basename "$art")-$(basename "$ver")
    if [ ! -f "$dest/.unpacked" ] || [ "$aar" -nt "$dest/.unpacked" ]; then
      rm -rf "$dest"; mkdir -p "$dest"
      unzip -q -o "$aar" -d "$dest"
      touch "$dest/.unpacked"
    fi
    echo "$dest"
  done
}

extract_classes() { # <aar dir> <dest>
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # exit 11 = nothing left after -x (e.g. support-v4 is an empty umbrella AAR)
    unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
  done
}

mkdir -p "$classes" "$test_classes"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
res_args=(-S src/main/res)   # aapt: first -S wins, so the app overrides libraries
pkgs=()
mapfile -t dirs < <(unpack_all "$target/aars.txt")
for dir in "${dirs[@]}"; do
  extract_classes "$dir" "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then   # library has resources -> its code references <pkg>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
mapfile -t test_dirs < <(unpack_all "$target/test-aars.txt")
for dir in "${test_dirs[@]}"; do
  extract_classes "$dir" "$test_classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | awk 'NF && !seen[$0]++' | paste -sd: -)

rm -rf "$gen" "$apk"
mkdir -p "$gen"
"$aapt" package -f -m --auto-add-overlay \
  -M "$manifest" \
  "${res_args[@]}" \
  -I "$framework" \
  -J "$gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$apk"
echo "android-res: ${#dirs[@]} AARs ($(( ${#res_args[@]} / 2 - 1 )) with res/), ${#test_dirs[@]} test AARs; R for $app_pkg${extra:+:$extra}"
