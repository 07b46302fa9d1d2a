#!/usr/bin/env bash
# Unpacks the aar dependencies that Maven copied to target/aars: their classes go where compile and
# tests see them, their resources and the app's go through one aapt run that makes R for every
# package and the resource file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/aar-test-classes" "$t/aar-assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

unpack() { # aar, directory its classes go to
    local dir=$t/aar/$(basename "$1" .aar)
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 'module-info.class' 2> /dev/null
        done
        [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/aar-assets/"
        touch "$dir/.done"
    fi
}

res=() packages=()
for aar in "$t"/aars/main/*.aar; do
    unpack "$aar" "$t/classes"
    dir=$t/aar/$(basename "$aar" .aar)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$package")
    # androidx resources clash with the support library's; their R classes still get the union
    if [[ $package != androidx.* && -d $dir/res ]]; then res+=(-S "$dir/res"); fi
done
for aar in "$t"/aars/test/*.aar; do unpack "$aar" "$t/aar-test-classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/aar-assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=co.obrivel.android.tokotalk
EOF
