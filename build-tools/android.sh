#!/bin/bash
# Android build steps Maven lacks: puts the classes of the AARs on the class path, makes R with
# Debian's aapt from the app's and the AARs' resources, and compiles the native stand-in.
# Usage: android.sh <basedir> <build directory>
set -e
BASE=$1
OUT=$2
AND=$OUT/android
mkdir -p "$AND/aars" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r" "$OUT/native"

# Unpack each AAR once; those only the tests need go to the test classes
PACKAGES=""
RES_DIRS=""
for AAR in "$AND"/aar-test/*.aar; do
    NAME=$(basename "$AAR" .aar)
    DIR=$AND/aars/$NAME
    if [ ! -f "$AND/aar-main/$NAME.aar" ]; then
        TARGET=$OUT/test-classes
    else
        TARGET=$OUT/classes
        PKG=$(unzip -p "$AAR" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
    fi
    if [ ! -d "$DIR" ]; then
        mkdir -p "$DIR"
        unzip -q -o "$AAR" -d "$DIR"
        # aapt 1 rejects <id name="x"/> in values files
        find "$DIR/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    if [ ! -f "$TARGET/.$NAME" ]; then
        [ -f "$DIR/classes.jar" ] && unzip -q -o "$DIR/classes.jar" -d "$TARGET" -x 'META-INF/*'
        for JAR in "$DIR"/libs/*.jar; do
            [ -f "$JAR" ] && unzip -q -o "$JAR" -d "$TARGET" -x 'META-INF/*'
        done
        touch "$TARGET/.$NAME"
    fi
    if [ "$TARGET" = "$OUT/classes" ] && [ -n "$(ls -A "$DIR/res" 2>/dev/null)" ]; then
        RES_DIRS="$RES_DIRS -S $DIR/res"
        PACKAGES="$PACKAGES:$PKG"
    fi
done

ASSETS=""
[ -d "$BASE/src/main/assets" ] && ASSETS="-A $BASE/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES_DIRS \
    -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/generated-sources/r" $ASSETS \
    --custom-package ch.elletia.ajoy --extra-packages "${PACKAGES#:}" -F "$OUT/resources.ap_"

gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/native/libSuperpoweredPlayer.so" "$BASE"/stubs/native/*.c
