#!/bin/sh
# Makes com.mibedor.wallpapers.R, the R class of every AAR that has resources, and the resource
# package (assets included) that Robolectric loads. $1: the framework-res.apk to build against.
set -e
cd "$(dirname "$0")"
res=""
packages=""
for dir in ../libs/target/aars/*; do
    [ -d "$dir/res" ] || continue
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res $res -A src/main/assets -J target/generated-sources/r \
    --custom-package com.mibedor.wallpapers --extra-packages "${packages#:}" -F target/resources.ap_
