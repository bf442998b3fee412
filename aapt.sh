#!/usr/bin/env bash
# Puts a module's AAR dependencies on its class paths, then runs aapt for R, BuildConfig and the
# resource apk that Robolectric reads. Called by exec-maven-plugin with the module's folder.
set -euo pipefail
module=$1
target=$module/target
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/aar-test-classes" "$target/generated-sources/r"

# unzip exits 1 for an empty archive: that counts as success.
extract() { unzip -o -q "$1" -d "$2" || [ $? -eq 1 ]; }

# Unzips each AAR of a list to its own folder and copies its classes to $2, last first, so that
# the first AAR's classes win.
unpack() {
    local list=$1 dest=$2 prefix=$3 i
    local -a aars
    IFS=: read -ra aars <<< "$(cat "$list" 2>/dev/null || true)"
    for ((i = ${#aars[@]} - 1; i >= 0; i--)); do
        local dir=$work/$prefix$i
        extract "${aars[$i]}" "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && extract "$jar" "$dest"
        done
    done
    return 0
}
unpack "$target/aar-main.txt" "$target/classes" main
unpack "$target/aar-test.txt" "$target/aar-test-classes" test

# Each distinct res/ tree once; the package of each AAR that has R entries.
res=(-S "$module/src/main/res")
packages=()
declare -A seen=()
for dir in $(ls -d "$work"/main* 2>/dev/null | sort -V); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        sum=$(cd "$dir/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
        if [ -z "${seen[$sum]:-}" ]; then seen[$sum]=1; res+=(-S "$dir/res"); fi
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$module/src/main/assets" ] && assets=(-A "$module/src/main/assets")

aapt package -f -m --auto-add-overlay -M "$module/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$module/src/main/AndroidManifest.xml" | head -1)
cat > "$target/generated-sources/r/${package//.//}/BuildConfig.java" <<JAVA
package $package;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String BUILD_TYPE = "debug";
}
JAVA

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$module/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
