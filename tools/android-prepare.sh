#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with Debian's aapt (see shared build notes).
#   main: AAR classes -> target/classes; aapt -> target/resources.ap_ and the libraries' R classes.
#   test: test AAR classes -> target/test-classes; Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
scope=$1
target=$PWD/target
if [ "$scope" = main ]; then out=$target/classes; aars=$target/aar-files/compile; else out=$target/test-classes; aars=$target/aar-files/test; fi
work=$target/aar/$scope
mkdir -p "$out" "$work"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$work/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 rejects <id name="x"/> and the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
if [ "$scope" = main ]; then
  gen=$target/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
  # The app's own R.java is committed with fixed ids; only the libraries' R classes are compiled.
  find "$gen" -name R.java ! -path "$gen/com/team/chat/R.java" > "$target/r-sources.txt"
  javac -nowarn -d "$out" @"$target/r-sources.txt"
else
  mkdir -p "$out/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.team.chat\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$out/com/android/tools/test_config.properties"
fi
