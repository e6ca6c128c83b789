#!/bin/sh
# Unpacks the AARs that copy-dependencies put under target/aar-files: each one's classes.jar into
# target/classes (main) or target/test-aar-classes (test), its res and manifest under target/aars.
set -e
cd "$(dirname "$0")/target"
for kind in main test; do
    classes=classes
    [ "$kind" = test ] && classes=test-aar-classes
    mkdir -p "$classes"
    for aar in $(find "aar-files/$kind" -name '*.aar'); do
        dir="aars/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        [ "$kind" = test ] && rm -rf "$dir/res"
        # aapt v1 rejects <id name="..."/> in values.
        for values in "$dir"/res/values*/*.xml; do
            [ -f "$values" ] && sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$values"
        done
    done
done
exit 0
