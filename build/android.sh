#!/usr/bin/env bash
# Android steps that Maven has no plugin for here, run in generate-sources (see pom.xml):
# unpack the support-library and Glide AARs into target/classes, make R and the resource package
# with Debian's aapt, tell Robolectric where that package is, and build the native libraries.
# Usage: build/android.sh <java.home> <app server base url>
set -euo pipefail
java_home=$1
server_url=$2
target=target
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../../aar-files/$name.aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            (cd "$target/classes" && jar xf "$(realpath "../../$jar")")
        done
        rm -rf "$target/classes/META-INF"
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.pipcamera.alphaphoto.pipcamera_collagemaker
EOF

jni=(-I"$java_home/include" -I"$java_home/include/linux")
gcc -shared -fPIC -O2 "${jni[@]}" -DPIP_BASE_URL="\"$server_url\"" \
    src/main/cpp/native-lib.c -o "$target/native/libnative-lib.so"
gcc -shared -fPIC -O2 "${jni[@]}" stubs/cpp/NativeImageProcessor.c -o "$target/native/libNativeImageProcessor.so"
