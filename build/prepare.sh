#!/usr/bin/env bash
# Unpacks the support library AARs onto the class paths and makes R and target/resources.ap_ with
# Debian's aapt; run by Maven in generate-sources (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
res_args=()
packages=()
jar_into() { # jar, folder; an empty jar (exit 11) is fine
    unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
}
unpack() { # aar, classes folder, work folder
    local work="$3/$(basename "$1" .aar)"
    rm -rf "$work" && mkdir -p "$work" "$2"
    unzip -q -o "$1" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        if [ -f "$jar" ]; then jar_into "$jar" "$2"; fi
    done
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        res_args+=(-S "$work/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes" "$target/aars/main-unpacked"; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" "$target/aars/test-unpacked"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lannerel.pro
PROPS
