#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) with $1 = ${project.build.directory}.
# Puts AAR classes on the class path, generates R (app + library packages) and the
# resource APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
T=$1; B=$(dirname "$0")
B=$(cd "$B" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x"; mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=com.valleno.core
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  IFS=: read -ra aars < "$T/aar/$scope.txt" || true   # written by dependency:build-classpath
  for aar in "${aars[@]}"; do
    d=$T/aar/x/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt (v1) does not know the <id name=".."/> shorthand that newer AARs use
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valleno.tcmeeting
P
