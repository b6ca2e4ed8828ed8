#!/usr/bin/env bash
# Prepares the Android side of the JVM build, run by Maven in generate-sources: unpacks the AARs
# that Maven copied into target/aars, puts their classes where javac, kotlinc and surefire see them
# (Maven puts no AAR on a class path), and runs Debian's aapt once over the app's, Capacitor's and
# the libraries' res/ to write their R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt

res_args=(-S src/main/res -S $CAP/res)
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  # androidx.test:monitor is needed by Robolectric only.
  out=$T/classes
  [[ $name == monitor-* ]] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the <id name="x"/> shorthand in value files.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Debian's framework-res is Android 10's: attributes that the libraries and the manifest use from
# later versions come from a one-file "android" package with their real ids.
X=$T/aapt-newer-attrs
mkdir -p $X/res/values
echo '<manifest package="android"/>' > $X/AndroidManifest.xml
cat > $X/res/values/attrs.xml <<'XML'
<resources>
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
    <attr name="foregroundServiceType">
        <flag name="dataSync" value="0x01" />
        <flag name="mediaPlayback" value="0x02" />
        <flag name="phoneCall" value="0x04" />
        <flag name="location" value="0x08" />
        <flag name="connectedDevice" value="0x10" />
        <flag name="mediaProjection" value="0x20" />
        <flag name="camera" value="0x40" />
        <flag name="microphone" value="0x80" />
    </attr>
    <public type="attr" name="foregroundServiceType" id="0x01010599" />
</resources>
XML
aapt package -f -x -M $X/AndroidManifest.xml -S $X/res -F $X/attrs.apk

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I $X/attrs.apk -I $FRAMEWORK -A $CAP/assets \
  -J $T/generated-sources/aapt --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F $T/app-resources.ap_ 2> >(grep -v 'beyond type entryCount' >&2)

# Robolectric reads where the resources and manifest are from its test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app-resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=pl.lorlatro.app
PROPS
