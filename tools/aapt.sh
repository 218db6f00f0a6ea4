#!/usr/bin/env bash
# Makes the app's R classes and resource package with Debian's aapt (v1), run by Maven in generate-sources.
# Args: <project dir> <build dir>. In: <build>/aar/{main,test}/*.aar, src/main/res, src/main/AndroidManifest.xml.
# Out: <build>/generated-sources/r/**/R.java (app + every library package), <build>/aapt/app.ap_ (the resource package
# Robolectric loads), the AARs' classes.jar contents in <build>/classes (main) and <build>/test-classes (test-only AARs),
# <build>/generated-test-resources/aapt/com/android/tools/test_config.properties (read by Robolectric).
# aapt v1 cannot read some aapt2-era AAR resources: COPIES of each AAR's res/ are rewritten first (the AARs are untouched).
# The bundled databases (raw sl_v2, sl_tbc_v2) are built after compiling (tools/DbBuilder.java), so this run links empty
# placeholders of the same names in <build>/dbres; "aapt.sh <project> <build> repack", run after DbBuilder, packages
# app.ap_ again with the same arguments once a database changed, and checks that every resource id stayed the same.
set -euo pipefail
P=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-$(dpkg -L android-framework-res 2>/dev/null | grep "/framework-res.apk$" | head -1)}
MAN=$P/src/main/AndroidManifest.xml
W=$T/aapt; GEN=$T/generated-sources/r; CFG=$T/generated-test-resources/aapt/com/android/tools
STAMP=$W/.stamp; DB=$T/dbres
fix_lstar() {  # core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: add it back with the index aapt gave lStar's slot
  for r in $(grep -rl 'int ColorStateListItem_lStar' "$1" || true); do
    sed -i -E 's#^(\s*)public static final int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' "$r"
  done
}
if [ "${3:-}" = repack ]; then
  [ -f "$W/package.args" ] || { echo "aapt: no package arguments; run generate-sources first" >&2; exit 1; }
  if [ -z "$(find "$DB/raw" -type f -newer "$W/app.ap_" -print -quit)" ]; then echo "aapt: package up to date"; exit 0; fi
  mapfile -d '' ARGS < "$W/package.args"
  rm -rf "$W/r-check"; mkdir -p "$W/r-check"
  aapt package "${ARGS[@]}" -J "$W/r-check" -F "$W/app.ap_"
  fix_lstar "$W/r-check"
  diff -rq "$GEN" "$W/r-check" >/dev/null || { echo "aapt: resource ids changed on repackaging (see $W/r-check)" >&2; exit 1; }
  rm -rf "$W/r-check"
  echo "aapt: repackaged with the built databases, ids unchanged, $(stat -c %s "$W/app.ap_") bytes app.ap_"; exit 0
fi
if [ -f "$STAMP" ] && [ -d "$DB/raw" ] && [ -f "$W/app.ap_" ] && [ -d "$GEN" ] && [ -d "$T/classes/androidx" ] \
   && [ -z "$(find "$P/src/main/res" "$P/src/main/assets" "$MAN" "$T/aar" "$0" -newer "$STAMP" -print -quit)" ]; then
  echo "aapt: up to date"; exit 0
fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk missing: apt-get install -y android-framework-res" >&2; exit 1; }
# New R ids are inlined into compiled classes: drop the compiled tests so they are rebuilt against the new R
# (Maven recompiles the main module itself when R.java changes).
rm -rf "$W" "$GEN" "$T/test-classes" "$T/maven-status/maven-compiler-plugin/testCompile"; mkdir -p "$W/x" "$W/res" "$GEN" "$CFG" "$T/classes" "$T/test-classes"
mkdir -p "$DB/raw"; for n in sl_v2 sl_tbc_v2; do [ -f "$DB/raw/$n" ] || : > "$DB/raw/$n"; done
S=(-S "$P/src/main/res" -S "$DB"); PKGS=()
for aar in "$T"/aar/main/*.aar; do
  n=$(basename "$aar" .aar); x=$W/x/$n; mkdir -p "$x"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$x" 2>/dev/null || true
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$T/classes"
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
  d=$W/res/$n; cp -r "$x/res" "$d"
  # aapt2-only syntax and API > 29 bits -> aapt v1
  find "$d" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  find "$d" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  find "$d" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
  S+=(-S "$d")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar/test/*.aar; do   # Robolectric's own AARs: classes only
  x=$W/x/$(basename "$aar" .aar); mkdir -p "$x"; unzip -q -o "$aar" classes.jar -d "$x" 2>/dev/null || continue
  unzip -q -o "$x/classes.jar" -d "$T/test-classes"
done
PKGS+=(com.ralmeto.sdk)   # the bundled SDK reads its own R from the app's resources
EXTRA=$(IFS=:; echo "${PKGS[*]}")
A=(); [ -d "$P/src/main/assets" ] && A=(-A "$P/src/main/assets")
ARGS=(-f -m --auto-add-overlay -M "$MAN" -I "$FW" "${S[@]}" "${A[@]}" --extra-packages "$EXTRA")
printf '%s\0' "${ARGS[@]}" > "$W/package.args"
aapt package "${ARGS[@]}" -J "$GEN" -F "$W/app.ap_"
fix_lstar "$GEN"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAN" | head -1)
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MAN
android_resource_apk=$W/app.ap_
android_custom_package=$PKG
PROPS
touch "$STAMP"
echo "aapt: ${#PKGS[@]} library packages, $(find "$GEN" -name R.java | wc -l) R.java, $(stat -c %s "$W/app.ap_") bytes app.ap_"
