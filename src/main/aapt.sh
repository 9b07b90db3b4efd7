#!/usr/bin/env bash
# Abre cada .aar (classes.jar em target/classes, res/ para o aapt) e gera R.java e target/recursos.ap_
set -e
cd "$(dirname "$0")/../../target"
mkdir -p classes generated-sources/r
res=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat -J generated-sources/r -F recursos.ap_
