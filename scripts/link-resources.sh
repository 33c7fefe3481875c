#!/usr/bin/env bash
# Joins the AARs to the build: their classes go on the class path (androidx.test's on the test
# class path only, kept apart from the classes that surefire scans for tests), their res/ is linked
# with the project's manifest by Debian's aapt into R classes and a resource package, and
# Robolectric is told where both are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/aar-test-classes
    for file in "$target/aars/$kind"/*.aar; do
        aar=${file%.aar}
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out"
        if [ "$kind" = main ] && [ -d "$aar/res" ]; then
            res+=(-S "$aar/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=jp.co.galmemex.biz.util.extensions.asreader
PROPS
