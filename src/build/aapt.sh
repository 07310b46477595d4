#!/usr/bin/env bash
# Unpacks each AAR the build copied (its classes.jar onto the class path), then makes R.java for the app
# and for each library package, and the resource apk that Robolectric loads.
# Usage: aapt.sh TARGET_DIR   (run by the Maven build from the project root)
set -euo pipefail
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
unpack() { # AAR_FILES_DIR CLASSES_DIR
    mkdir -p "$1" "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    rm -rf "$2/META-INF"
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"
mkdir -p "$target/generated-sources/r"
args=(-S src/main/res); pkgs=()
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] || continue
    args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
