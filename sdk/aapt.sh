#!/usr/bin/env bash
# Makes the R classes of the SDK and of every AAR in one resource table with Debian's aapt, and the
# resource APK (manifest, resources, assets) that Robolectric loads in the tests.
# $1: this module's target directory, $2: the project root, $3: the aar-classes module's AAR folder.
set -euo pipefail
target=$1; root=$2; aars=$3
gen="$target/generated-sources/r"
rm -rf "$gen" "$target/aar-res" && mkdir -p "$gen" "$target/aar-res"
args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 knows neither android:lStar (API 31) nor <id name=".."/>: a copy without them.
        cp -r "$dir/res" "$target/aar-res/$name"
        find "$target/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
        args+=(-S "$target/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
    $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The AARs' classes read ColorStateListItem_android_lStar, which went with the attribute above.
find "$gen" -name R.java -exec sed -i \
    's#^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +
