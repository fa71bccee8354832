#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, generates R
# with Debian's aapt, copies the sources that are built (all but build/not-built.txt) and writes
# Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p src/main/assets $T/classes $T/test-classes/com/android/tools $T/aar-x $T/generated-sources/r $T/assets

unpack() { # aar, class dir
  local aar=$1 out=$2 name; name=$(basename "$aar" .aar)
  local x=$T/aar-x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    if [ -d "$x/res" ]; then # aapt 1 knows API 29
      find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find "$x/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>##g' {} +
    fi
  fi
  for j in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' || true
  done
}

RES_ARGS=(); PKGS=()
for aar in $T/aars/main/*.aar; do
  unpack "$aar" $T/classes
  x=$T/aar-x/$(basename "$aar" .aar)
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && RES_ARGS+=(-S "$x/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
  [ -d "$x/assets" ] && cp -r "$x/assets/." $T/assets/
done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# Sources that are built: everything under src/main/java but the files listed in build/not-built.txt.
rm -rf $T/src-built; mkdir -p $T/src-built
grep -v '^\s*\(#\|$\)' build/not-built.txt | awk '{print $1}' > $T/not-built.list || true
cp -r src/main/java/. $T/src-built/
while read -r f; do rm -f "$T/src-built/$f"; done < $T/not-built.list

EXTRA=$( (printf "%s\n" "${PKGS[@]}"; echo com.dranotia.visitor) | sort -u | grep -vx com.rennefen.recovery | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FRAMEWORK --extra-packages "$EXTRA" -A src/main/assets -F $T/resources.ap_ >/dev/null

# Tests start ComponentActivity (ui-test-manifest's part of the merged manifest).
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest-merged.xml
cp -r src/main/assets/. $T/assets/
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest-merged.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.rennefen.recovery
PROPS

# The JNI library behind NativeDirectory, built for this machine; surefire puts target/native on
# java.library.path.
mkdir -p $T/native
if [ -f src/main/c/recovery_directory.c ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
    -o $T/native/librecovery_directory.so src/main/c/recovery_directory.c
fi
