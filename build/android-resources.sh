#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Maven puts no AAR on a class path and Debian's aapt is the
# resource compiler here, so this unpacks every AAR that copy-dependencies left in target/aar, puts its
# classes into target/classes, and has aapt (v1) compile src/main/res with every AAR's res into
# target/resources.ap_ (read by Robolectric) and make R for no.prinerix, solutions.rii.bootstrap and
# each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r"

res=()
packages=(solutions.rii.bootstrap)
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"

# The first commit keeps its own no/prinerix/Manifest.java; aapt writes the same class from the manifest.
rm -f "$out/generated-sources/r/no/prinerix/Manifest.java"
