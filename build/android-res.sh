#!/usr/bin/env bash
# Unpacks the AARs that maven copied to target/aar-files, makes R and the resource APK with Debian's aapt,
# unpacks the AARs' classes, and writes the Robolectric config, the server key and the hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD; t=$base/target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
for f in "$t"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$t/aars/$n"; unzip -qo "$f" -d "$t/aars/$n"
done
# Maven puts no AAR on a class path: their classes go to the output folder, which both class paths hold
rm -rf "$t/aar-classes"; for j in "$t"/aars/*/classes.jar; do unzip -qo "$j" -d "$t/aar-classes"; done
cp -r "$t/aar-classes/." "$t/classes/"
# aapt 1 reads forward ids, android: attrs with formats and <id/> items only in other forms
find "$t/aars" -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
find "$t/aars" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
  -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
  -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
pkgs=$(for m in "$t"/aars/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | sort -u | paste -sd:)
res=(); for d in "$t"/aars/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.telvelin.forcelink.mobile
PROPS
# the server replacement's key, and the names the code fixes pointed at this machine
names="localhost za1.arbitrator.example za2.arbitrator.example support-desk.example helpdesk.example"
if [ ! -f "$t/stubserver.p12" ]; then
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext "SAN=ip:127.0.0.1$(printf ',dns:%s' $names)" -keystore "$t/stubserver.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit -noprompt >/dev/null
fi
printf '127.0.0.1 %s\n' $names > "$t/hosts"
