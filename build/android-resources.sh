#!/usr/bin/env bash
# Makes the Android parts that Maven alone can't: unpacks the AARs (copied to target/aar by
# maven-dependency-plugin), puts their classes on the class path, builds R and the resource
# table with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=target/aar
GEN=target/generated-sources/r
mkdir -p target/classes target/test-classes/com/android/tools "$GEN"

res_args=()
packages=()
for file in "$AARS"/*.aar; do
    aar="${file%.aar}/"
    if [ ! -d "$aar" ]; then mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")"); fi
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar" && rm -rf META-INF)
    done
    if [ -d "$aar/res" ]; then
        # aapt 1 knows neither <id name=...> nor android:lStar (API 31)
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK_RES" -J "$GEN" -F target/resources.ap_ --extra-packages "$extra"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=pl.renrevan.rogermobilekey2
PROPS
