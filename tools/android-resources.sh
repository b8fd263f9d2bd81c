#!/usr/bin/env bash
# What an Android build would do, for Maven: unzips the Android archives (.aar) that Maven copied to
# target/aar, puts their classes in target/classes, and has Debian's aapt2 make the R classes (the
# SDK's and those of every archive whose code needs its own R) and the resource package that
# Robolectric reads, with its test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
overlays=()
packages=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
    if [ -d "$d/res" ]; then
        # android:lStar is API 31; Debian's framework-res.apk (Android 10) does not define it.
        grep -rl lStar "$d/res" | xargs -r sed -i -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' || true
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
        overlays+=(-R "$d/res.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$t/aar-x/sdk-res.zip"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --java "$t/generated-sources/r" --non-final-ids \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}" -R "$t/aar-x/sdk-res.zip"
# The same resources under the host app's merged manifest (the example's), as Robolectric reads them.
aapt2 link -o "$t/app-resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest example/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$t/aar-x/sdk-res.zip"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/example/AndroidManifest.xml
android_resource_apk=$t/app-resources.ap_
android_merged_assets=$t/assets
android_custom_package=ai.renledor.sdk
EOF
