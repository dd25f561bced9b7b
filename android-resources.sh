#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the Android libraries (.aar)
# that maven-dependency-plugin copied into target/aars, puts their classes where kotlinc, javac and
# surefire see them, and makes the resources and the libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
unpack() { # aar, classes folder
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ "$2" = "$T/classes" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test-all/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is src/main/java/com/example/avtex/R.java; res/values/public.xml pins its numbers.
rm -f "$T/generated-sources/r/com/example/avtex/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.avtex
PROPS
