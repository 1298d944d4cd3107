#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aar-deps,
# puts their classes on the class path, makes R and target/resources.ap_ with Debian's aapt, and
# tells Robolectric where the manifest and the resources are.
# Usage (from the project's root): scripts/android-build.sh /path/to/framework-res.apk
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=(-S src/main/res)
packages=""
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t"/aar-deps/"$scope"/*/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar/$(basename "$(dirname "$aar")")
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # AndroidX resources clash with the support library's: only their classes are used.
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [[ "$package" != androidx.* ]]; then
      res+=(-S "$dir/res")
      packages="$packages$package:"
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torvator.cloud.mobile
EOF
