#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars (their classes onto the class paths) and runs Debian's aapt over the app's resources
# and theirs. aapt writes R for the app and for each library package with resources, and the
# resources apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=(src/main/res)
androidx_res=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    classes=$T/classes
    case $name in androidx.test.*) classes=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ]; then
        case $name in
            androidx.*) androidx_res+=("$dir/res") ;;
            *) res+=("$dir/res") ;;
        esac
    fi
done

# aapt reads the rightmost resource folder first and refuses an enum or flag attr that a later one
# defines again (support 28 and androidx both do): those later copies become plain references.
python3 - "${res[@]}" "${androidx_res[@]}" <<'EOF'
import glob, re, sys
attr = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>(.*?)</attr>)', re.S)
seen = set()
for d in reversed(sys.argv[1:]):
    for f in glob.glob(d + '/values*/*.xml'):
        text = open(f, encoding='utf-8').read()
        def plain(m):
            if m.group(3) and '<' in m.group(3):
                if m.group(1) in seen:
                    return '<attr name="%s"/>' % m.group(1)
                seen.add(m.group(1))
            return m.group(0)
        open(f, 'w', encoding='utf-8').write(attr.sub(plain, text))
EOF

args=()
for dir in "${res[@]}" "${androidx_res[@]}"; do args+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -A src/main/assets "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
