#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and compiles the resources with Debian's aapt:
# R classes for the app and each library, and the resource APK that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/gen"
res=(-S "$base/src/main/res")
packages=dk.dravavia.nfctool
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar/$name
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        case "$name" in
            monitor*|espresso*) unzip -qo "$aar/classes.jar" -d "$target/test-classes" ;;
            *) unzip -qo "$aar/classes.jar" -d "$target/classes" ;;
        esac
    fi
    case "$name" in monitor*|espresso*) continue ;; esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/gen" \
    --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dk.dravavia.fttool
PROPS
