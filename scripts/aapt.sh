#!/usr/bin/env bash
# Debian's aapt (v1) makes the libraries' R classes and the resource apk that Robolectric reads.
# The app keeps its own hand-written com/galbelia/app/R.java (ids pinned by res/values/public.xml).
# Usage: aapt.sh <app target dir> <app res dir> <unpacked AARs dir> <framework-res.apk>
set -euo pipefail
target=$1 appres=$2 aars=$3 framework=$4
gen="$target/generated-sources/r"
rm -rf "$gen" "$target/resources.ap_"
mkdir -p "$gen"
args=(-S "$appres")
packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$target/manifest/AndroidManifest.xml" \
    "${args[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_" \
    2>&1 | grep -v 'has no default translation' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
rm -f "$gen/com/galbelia/app/R.java"
# The deleted android:lStar attribute leaves a field that ContextCompat still reads: alias it.
sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
    "$gen/androidx/core/R.java"
