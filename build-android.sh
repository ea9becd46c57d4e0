#!/usr/bin/env bash
# Turns the library AARs into class path entries and aapt input, then runs Debian's aapt 1 over the app's
# res and the libraries' res: R.java (constant ids) and the resource apk that Robolectric reads.
# Usage: build-android.sh TARGET_DIR APP_PACKAGE ANDROID_ALL_JAR
set -euo pipefail
target=$1 pkg=$2 androidall=$3
base=$(cd "$(dirname "$0")" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
libs=$target/libclasses aar=$target/aar out=$target/android
mkdir -p "$libs" "$aar" "$out" "$target/classes" "$target/test-classes"

# Library classes: each AAR's classes.jar and libs/*.jar, each plain jar, unzipped once.
unpack() { # archive destdir [-n: keep the classes already there]
    local tmp ow=${3:--o}; tmp=$(mktemp -d)
    if [[ $1 == *.aar ]]; then
        unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            [ -f "$j" ] && unzip -q "$ow" "$j" -x 'META-INF/*' 'module-info.class' -d "$2" 2>/dev/null || true
        done
    else
        unzip -q -o "$1" -x 'META-INF/*' 'module-info.class' -d "$2" 2>/dev/null || true
    fi
    rm -rf "$tmp"
}
stamp=$(ls "$target"/aars "$target"/support-aars | md5sum)
if [ "$(cat "$libs/.done" 2> /dev/null)" != "$stamp" ]; then
    rm -rf "${libs:?}"/* "$aar/.done"
    for f in "$target"/aars/*; do unpack "$f" "$libs"; done
    # The old support library's classes only (no res), under the androidx ones of the same name.
    for f in "$target"/support-aars/*.aar; do unpack "$f" "$libs" -n; done
    echo "$stamp" > "$libs/.done"
fi
cp -r "$libs/." "$target/classes/"
for f in "$target"/test-aars/*.aar; do unpack "$f" "$target/test-classes"; done

# Library resources, patched for aapt 1.
if [ ! -f "$aar/.done" ]; then
    rm -rf "${aar:?}"/*
    for f in "$target"/aars/*.aar; do
        name=$(basename "$f" .aar) d=$aar/$name
        mkdir -p "$d"
        unzip -q -o "$f" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
        [ -d "$d/res" ] || continue
        find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
        for v in "$d"/res/values*/*.xml; do
            [ -f "$v" ] || continue
            sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
                -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' "$v"
        done
        macros=$(cat "$d"/res/values*/*.xml 2>/dev/null | grep -o '<macro name="[^"]*">[^<]*</macro>' || true)
        if [ -n "$macros" ]; then
            echo "$macros" | sed -e 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#s|@macro/\1\\([\\"<]\\)|\2\\1|g#' > "$d/macros.sed"
            find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" -e '/<macro /d' {} +
        fi
    done
    touch "$aar/.done"
fi

# The framework attributes newer than Debian's framework-res (API 29), as a second "android" package.
if [ ! -f "$out/android-extra.apk" ]; then
    x=$out/extra; mkdir -p "$x/res/values"
    { echo '<resources>'
      javap -constants -cp "$androidall" 'android.R$attr' |
        awk '/public static final int .* = [0-9]+;/ { n = $5; id = $7 + 0; sub(/;/, "", id)
             if (id > 16844294) printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", n, n, id }'
      echo '</resources>'; } > "$x/res/values/attrs.xml"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
    aapt package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -F "$out/android-extra.apk" > /dev/null
fi

# Every @id the app and library res name, declared once, so that forward references resolve.
mkdir -p "$out/ids/values"
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$base/src/main/res" "$aar" --include='*.xml' | sed 's#@+\?id/##' | sort -u |
    sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > "$out/ids/values/ids.xml"

resdirs=() extra=()
for d in "$aar"/*/; do
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$p" ] && extra+=("$p")
    fi
done
extras=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" -S "$out/ids" -I "$fw" -I "$out/android-extra.apk" \
    --custom-package "$pkg" --extra-packages "$extras" -J "$target/generated-sources/r" \
    -F "$out/resources.ap_" > "$out/aapt.log" 2>&1 || { grep -v -E 'warning|^\s*$' "$out/aapt.log" | head -60; exit 1; }

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" "$pkg" > "$target/test-classes/com/android/tools/test_config.properties"
