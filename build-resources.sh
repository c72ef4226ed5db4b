#!/usr/bin/env bash
# Unpacks the library AARs (their classes into target/classes) and builds the app's resources
# with aapt2: target/res.apk for Robolectric and R.java for the app and every library package.
set -eu
cd "$(dirname "$0")"
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null; then
    apt-get update -q && apt-get install -y -q aapt unzip
fi
t=target
rm -rf $t/aar $t/flat $t/gen
mkdir -p $t/aar $t/flat $t/gen $t/classes
inputs=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
        inputs+=(-R $t/flat/$name.zip)
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $t/android-link.jar --auto-add-overlay --manifest src/main/AndroidManifest.xml \
    "${inputs[@]}" -R $t/flat/app.zip --extra-packages "$extra" --java $t/gen -o $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
