#!/usr/bin/env bash
# Makes R for the app and for every AAR library with Debian's aapt (one run, one set of ids),
# packs the resources into target/app.ap_ for Robolectric, and unpacks the AARs' classes where
# Maven compiles (target/classes) and tests (target/test-classes) against them.
# Called by pom.xml in generate-sources: android-resources.sh <project root> <build directory>
set -euo pipefail
root=$1
target=$2
unpacked=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case $aar in
        */aars/test/*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$target/classes" ] || continue
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$dir/res" ] || continue
    # aapt 1 knows neither the API 31+ resources nor some newer forms: rewrite them.
    rm -rf "$dir"/res/*-v3? "$dir"/res/*-v4?
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_dirs[@]}" -J "$gen" --extra-packages "$extra" -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.dorravik.intra
EOF
