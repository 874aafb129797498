#!/usr/bin/env bash
# Compiles the app's and all AARs' resources with Debian's aapt (v1), generating
#  - target/generated-sources/r/**/R.java  (app R + one R per library package, same ids)
#  - target/aapt/resources.ap_             (binary resources for Robolectric)
#  - target/test-classes/com/android/tools/test_config.properties
# First unpacks every AAR that dependency:copy put in target/aar-files: each to target/aars/<name>/,
# and its classes.jar (and libs/*.jar) into target/classes, which is on the compile and test class path.
# Usage: aapt.sh <basedir> <target-dir> <framework-res.apk> <dir-for-unpacked-aars>
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3; AARS=$4
OUT=$TARGET/aapt; GEN=$TARGET/generated-sources/r
APP_PKG=com.quaderia.androidtvvpn

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$OUT" "$GEN" "$AARS"; mkdir -p "$OUT/res-libs" "$GEN" "$TARGET/classes"
for f in "$TARGET"/aar-files/*.aar; do
  d=$AARS/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$TARGET/classes"; done
done
RES_ARGS=(); PKGS=()
for d in "$AARS"/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs its own R class at run time if its R.txt lists any symbol
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$OUT/res-libs/$n"; RES_ARGS+=(-S "$OUT/res-libs/$n")
  fi
done

# --- filters for things aapt v1 / API-29 framework-res cannot handle ---------------
# (1) <id name="x"/> short form (savedstate, lifecycle-*, activity): aapt1 says
#     "Found tag id where item is expected" -> rewrite to <item type="id" name="x"/>
grep -rlZ --include='*.xml' '<id ' "$OUT/res-libs" | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# (2) androidx.core: <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem:
#     "unable to find attribute android:lStar" -> drop it
grep -rlZ --include='*.xml' 'name="android:lStar"' "$OUT/res-libs" | xargs -0 -r sed -i '/<attr name="android:lStar"\/>/d'

# (3) attributes newer than the API-29 framework-res (dataExtractionRules: 31, systemExempted: 34)
#     are dropped from aapt's copy only; Robolectric reads the manifest itself
sed -E -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:foregroundServiceType="systemExempted"//' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -J "$GEN" --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"

# (2b) androidx.core code still reads R.styleable.ColorStateListItem_android_lStar
#      (ColorStateListInflaterCompat -> NoSuchFieldError). Alias it to the index of the
#      library's own lStar attr (same meaning) in every generated R.java.
grep -rlZ --include=R.java 'int ColorStateListItem_lStar' "$GEN" | xargs -0 -r sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, ${#RES_ARGS[@]} res args, resources.ap_ $(stat -c %s "$OUT/resources.ap_") bytes"
