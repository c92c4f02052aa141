#!/usr/bin/env bash
# Build step: puts each AAR's classes on the class path (target/classes), makes R.java with
# Debian's aapt from src/main/res, the manifest and the AARs' res, and a resource apk for
# Robolectric (binary resources mode).
set -euo pipefail
cd "$(dirname "$0")"
t=target; mkdir -p $t/aar $t/classes $t/generated-sources/aapt
res=(-S src/main/res); pkgs=()
for f in $t/aar-files/*.aar; do n=$(basename "$f" .aar); [ -d $t/aar/$n ] || unzip -q -o "$f" -d $t/aar/$n; done
for d in $t/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../../$d/classes.jar")
  for j in "$d"libs/*.jar; do [ -f "$j" ] && (cd $t/classes && jar xf "../../$j"); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/classes/META-INF/*.SF $t/classes/R.txt
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/aapt -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds
P
