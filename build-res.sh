#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries' classes beside the app's, links the
# libraries' and the app's resources with Debian's aapt2, writes R and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/res $T/classes $T/test-classes $T/generated-sources/r
packages=()
links=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/classes
  [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/res/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
    links+=(-R $T/res/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f $T/res/app.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R $T/res/app.zip --java $T/generated-sources/r \
  ${extra:+--extra-packages "$extra"} -o $T/app-res.apk
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.calnelio.gtoaccess
EOF
