#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and target/aar-test, puts their classes on the
# class path (target/classes; target/test-libs, which surefire adds) and links all resources with Debian's aapt into
# target/generated-sources/r (R.java for the app and every AAR package) and target/resources.ap_.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/generated-sources/r
rm -rf "$target/aar-unpacked" "$out"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-libs" "$out"

unpack() { # aar, classes folder
    local dir="$target/aar-unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
}

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 wants <item type="id"> where newer AARs write <id>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar-test/*.aar; do
    [ -e "$aar" ] && unpack "$aar" "$target/test-libs"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J "$out" -F "$target/resources.ap_" --extra-packages "$extra"
