#!/usr/bin/env bash
# Resource step of the Maven build (phase generate-sources):
# unpacks the AARs Maven resolved, puts their classes on the class path, rewrites what Debian's aapt v1
# can't read in their resources, runs one aapt call for R (app and library packages) and the resource
# table Robolectric loads, and writes Robolectric's test_config.properties.
# Arguments: basedir, build dir, app package, aapt executable, framework-res.apk
set -euo pipefail
base=$1; out=$2; pkg=$3; aapt=$4; fwres=$5
x=$out/aar-x
rm -rf "$x" "$out/generated-sources/r" "$out/classes/META-INF/services" "$out/test-classes/META-INF/services"
mkdir -p "$x" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack() { # aar, dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
classes_into() { # jar, dest; ServiceLoader files are appended, the rest of META-INF dropped
  local t; t=$(mktemp -d)
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$t"; else (cd "$t" && jar xf "$1"); fi
  if [ -d "$t/META-INF/services" ]; then
    mkdir -p "$2/META-INF/services"
    for f in "$t"/META-INF/services/*; do cat "$f" >> "$2/META-INF/services/$(basename "$f")"; echo >> "$2/META-INF/services/$(basename "$f")"; done
  fi
  rm -rf "$t/META-INF"; cp -r "$t"/. "$2"/; rm -rf "$t"
}

main_aars=$(tr ':' '\n' < "$out/aars.txt" | grep -v '^$' || true)
test_aars=$(tr ':' '\n' < "$out/aars-test.txt" | grep -v '^$' || true)
res_args=(); asset_args=(); extra=()
for aar in $test_aars; do
  name=$(basename "$aar" .aar)
  d=$x/$name
  unpack "$aar" "$d"
  dest=$out/classes
  grep -qxF "$aar" <<<"$main_aars" || dest=$out/test-classes
  [ -f "$d/classes.jar" ] && classes_into "$d/classes.jar" "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && classes_into "$j" "$dest"; done
  [ "$dest" = "$out/classes" ] || continue
  # the old support library's resources clash with AndroidX's: its R takes AndroidX's same-named ones
  case "$name" in recyclerview-v7-*|support-compat-*|support-core-ui-*) skip_res=1 ;; *) skip_res=0 ;; esac
  if [ -d "$d/res" ] && [ $skip_res = 0 ]; then
    # aapt v1 rewrites (unpacked copies only)
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#="@id/#="@+id/#g'
    rm -rf "$d"/res/values-v31 "$d"/res/values-v34 "$d"/res/color-v31
    res_args+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && extra+=("$p")
  fi
done
main_assets=()
[ -d "$base/src/main/assets" ] && main_assets=(-A "$base/src/main/assets")
main_res=()
[ -d "$base/src/main/res" ] && main_res=(-S "$base/src/main/res")
extra_pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

"$aapt" package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fwres" \
  "${main_res[@]}" "${res_args[@]}" "${main_assets[@]}" "${asset_args[@]}" \
  --custom-package "$pkg" --extra-packages "$extra_pkgs" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cfg=$out/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
EOF
