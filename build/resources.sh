#!/usr/bin/env bash
# Run by Maven (generate-sources) after it has copied the AARs to target/aar: puts their classes on the class path
# (target/classes, or target/test-classes for the test-only androidx.test ones), and has Debian's aapt make R.java for
# the app and for each library with an R.txt, over all their res/ folders, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")" classes.jar AndroidManifest.xml R.txt res)
    case $aar in */androidx.test*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    mkdir -p "$classes"
    unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/resources.apk
