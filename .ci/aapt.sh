#!/bin/sh
# Puts the unpacked AARs' classes on the class path and compiles the app's resources with theirs
# (Debian's aapt v1), writing one R.java per package. Called by the pom at generate-sources.
set -e
t="$1"; top="$(dirname "$0")/.."
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r"
pkgs=""; res=""
for d in "$t"/aar/*/; do
  n=$(basename "$d")
  if [ ! -f "$t/aar/$n.done" ]; then
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$t/classes" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      rm -rf "$t/aar-res/$n"; cp -r "$d/res" "$t/aar-res/$n"
      rm -rf "$t/aar-res/$n/values-v31"
      find "$t/aar-res/$n" -name '*.xml' -exec sed -i -E \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
        -e 's#<attr format="[a-z]*" name="android:([a-zA-Z]*)"/>#<attr name="android:\1"/>#' \
        -e 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g' {} +
    fi
    touch "$t/aar/$n.done"
  fi
  if [ -d "$t/aar-res/$n" ] && [ -n "$(ls "$t/aar-res/$n")" ]; then
    res="$res -S $t/aar-res/$n"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$top/src/main/assets" -S "$top/src/main/res" $res \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "${pkgs#:}"
