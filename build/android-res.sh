#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aars (Maven puts no AAR on a class path): their
# classes.jar and libs/*.jar go into TARGET/classes. Then Debian's aapt links src/main/res with the
# AARs' res/ into R classes (TARGET/generated-sources/r) and the resource package that Robolectric
# reads (TARGET/resources.ap_).
set -euo pipefail
T="$1"
A="$T/aar"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$A/.stamp" ] || [ -n "$(find "$T/aars" -newer "$A/.stamp" -name '*.aar')" ]; then
    rm -rf "$A"
    mkdir -p "$A" "$T/classes"
    for f in "$T"/aars/*.aar; do
        d="$A/$(basename "$f" .aar)"
        unzip -q -o "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
        for j in "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
        done
        if [ -d "$d/res" ]; then
            # aapt 1 rejects a few forms that newer tools accept; rewrite them before linking.
            find "$d/res" -path '*/values*/*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' \
                -e 's|<attr name="android:\([^"]*\)" format="[^"]*"|<attr name="android:\1"|g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
        fi
    done
    touch "$A/.stamp"
fi

RES=()
PACKAGES=()
for d in "$A"/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" \
    -S src/main/res "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"
