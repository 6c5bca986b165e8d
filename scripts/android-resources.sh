#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts each AAR's classes on the class paths and links the
# app's and the AARs' resources with Debian's aapt into target/resources.ap_ plus an R.java per library.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res=()
pkgs=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in
    */test/*) [ -e "$T/aars/main/$name.aar" ] && continue; dest="$T/test-classes" ;;
    *) dest="$T/classes" ;;
  esac
  x="$T/aar/$name"
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$x/res" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31, newer than its framework).
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$x/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com\.kk\.pda$' | sort -u | paste -sd: -)
# Nor android:usesPermissionFlags (API 31): aapt gets a copy of the manifest without it; Robolectric reads the original.
sed -E 's# android:usesPermissionFlags="[^"]*"##' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/aapt" --extra-packages "$extra"
# The app keeps its hand-written R.java (ids pinned by res/values/public.xml).
rm -f "$T/generated-sources/aapt/com/kk/pda/R.java"
# Library code reads ColorStateListItem_android_lStar, dropped above with its attribute.
grep -rl 'int ColorStateListItem_lStar' "$T/generated-sources/aapt" | xargs -r sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar *= *[0-9]+;)#\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;#'
