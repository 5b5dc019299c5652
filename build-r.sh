#!/bin/sh
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes and makes every R.java and the resource
# apk that Robolectric reads with Debian's aapt.
set -e
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
t=target
mkdir -p "$t/classes" "$t/r"
packages=""
res=""
for aar in "$t"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd "$t/classes" && jar xf "../../$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/resources.ap_"
