#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes, and links the app's resources with theirs through
# Debian's aapt against the framework, making every R class and target/resources.ap_.
set -euo pipefail
top=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
out=$top/target/aar-unpacked
rm -rf "$out" "$top/target/generated-sources/r"
mkdir -p "$out" "$top/target/classes" "$top/target/generated-sources/r"
res=(-S "$top/src/main/res")
packages=()
for aar in "$top"/target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$top/target/classes" && jar xf "$j")
    done
    [ -d "$dir/res" ] && [ -f "$dir/R.txt" ] || continue
    # What Debian's aapt (aapt1) rejects in these libraries' resources.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$top/target/generated-sources/r" -F "$top/target/resources.ap_"
