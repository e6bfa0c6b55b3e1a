#!/usr/bin/env bash
# Run by the pom in generate-sources, after the class paths are written to target/*.classpath.
# Maven leaves the classes of AARs off its class paths: this unpacks them into target/classes
# (test-only AARs into target/test-classes), links Capacitor's and the AARs' resources with
# Debian's aapt into R sources and a resource package, and tells Robolectric where these are.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=$1
t=$PWD/target
rm -rf "$t/aar" "$t/android"
mkdir -p "$t/aar" "$t/android" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
resources=(-S "$capacitor/res")
packages=com.getcapacitor.android

unpack() { # $1 the AAR, $2 where its classes go
    local dir=$t/aar/$(basename "$1" .aar) jar
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read aapt2's <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
}

compile=$(tr ':' '\n' < "$t/compile.classpath")
for aar in $(grep '\.aar$' <<< "$compile"); do unpack "$aar" "$t/classes"; done
for aar in $(tr ':' '\n' < "$t/test.classpath" | grep '\.aar$'); do
    grep -qxF "$aar" <<< "$compile" || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$capacitor/assets" \
    -J "$t/generated-sources/r" -F "$t/android/resources.ap_" --extra-packages "$packages"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=cz.selratro.app
PROPERTIES
