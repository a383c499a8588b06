#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes into target/classes,
# zips the bundled web content into target/assets, compiles src/main/res and the AARs' res with Debian's aapt into target/resources.ap_ (read by Robolectric)
# and compiles the library packages' R classes. The app's own R.java files are the given ones.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
mkdir -p "$T/aar" "$T/classes" "$T/tmp" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
# the bundled web content, zipped from its source
rm -f "$T/assets/WebSolterio.zip"
(cd src/main/web/WebSolterio && python3 -m zipfile -c "$T/assets/WebSolterio.zip" *)
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    # aapt 10 rejects three constructs of current AAR resources
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' \
        -e '/<attr [^>]*name="android:/ s# format="[^"]*"##g'
    fi
    touch "$d/.done"
  fi
done
# Robolectric's androidx.test AARs: their classes go to the test classpath
mkdir -p "$T/test-classes"
for f in "$T"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  unzip -qq -o -j "$f" classes.jar -d "$T/tmp" && unzip -qq -o "$T/tmp/classes.jar" -d "$T/test-classes" -x 'META-INF/MANIFEST.MF'
done
res_args=(); pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --extra-packages "com.dalvetra.solterio:$extra" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/dalvetra/solterio/R.java"
find "$T/generated-sources/r" -name R.java > "$T/tmp/r-sources.txt"
javac --release 17 -nowarn -d "$T/classes" @"$T/tmp/r-sources.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalvetra.solterio
EOP
# TLS key of the server stand-in (stubs/server) for every host name in stubs/server/hosts, and a trust
# store with its certificate for the app's side in runs and tests
if [ ! -f "$T/stub-tls.p12" ] || [ stubs/server/hosts -nt "$T/stub-tls.p12" ]; then
  san=$(grep -v '^#' stubs/server/hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' | sed 's/,$//')
  rm -f "$T/stub-tls.p12" "$T/stub-trust.p12" "$T/stub-tls.cer"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub server" \
    -ext "SAN=$san" -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$T/stub-tls.p12" -storepass changeit -file "$T/stub-tls.cer"
  keytool -importcert -alias stub -file "$T/stub-tls.cer" -keystore "$T/stub-trust.p12" -storetype PKCS12 \
    -storepass changeit -noprompt
fi
