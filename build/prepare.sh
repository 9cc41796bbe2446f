#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. links every file of src/main/java into target/java-src except the not-compiled list ($1);
#  2. unpacks the AARs (dependency:copy-dependencies put them in target/aar-files) into target/aar, and
#     their classes.jar into target/classes;
#  3. copies the AARs' res with the four mechanical changes API 29's aapt needs, runs Debian's aapt over
#     src/main/res + those res into R classes (target/generated-sources/r) and target/resources.ap_;
#  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
T="$ROOT/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
NOT_COMPILED=" $(echo ${1:-} | tr '\n' ' ') "

rm -rf "$T/java-src"; mkdir -p "$T/java-src"
(cd "$ROOT/src/main/java" && find . -type f | sed 's|^\./||') | while read -r f; do
  case "$NOT_COMPILED" in *" $f "*) continue ;; esac
  mkdir -p "$T/java-src/$(dirname "$f")"
  ln -s "$ROOT/src/main/java/$f" "$T/java-src/$f"
done

mkdir -p "$T/classes"
if [ ! -f "$T/classes/.aars-unpacked" ] || [ "$ROOT/pom.xml" -nt "$T/classes/.aars-unpacked" ]; then
  rm -rf "$T/aar"
  for aar in "$T"/aar-files/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"; mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  done
  touch "$T/classes/.aars-unpacked"
fi

rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"
RES_ARGS=(); PKGS=()
for dir in "$T"/aar/*/; do
  name="$(basename "$dir")"
  if [ -f "$dir/AndroidManifest.xml" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$T/aar-res/$name"
  find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
    -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="\1"|g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  find "$T/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  RES_ARGS+=(-S "$T/aar-res/$name")
done
EXTRA="$(printf '%s\n' "${PKGS[@]}" | grep -v '^com.qualadex.android$' | sort -u | paste -sd: -)"

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${RES_ARGS[@]}" -I "$FRAMEWORK" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, whose attr API 29's framework lacks.
grep -rl 'ColorStateListItem_lStar *=' "$T/generated-sources/r" | while read -r r; do
  sed -i -E 's/^(\s*public static (final )?int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \3;/' "$r"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.qualadex.android
PROPS
