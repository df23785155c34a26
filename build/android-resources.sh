#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, makes R with aapt,
# tells Robolectric where the app's resources are, and makes OpenCV's native library loadable
# under the name the app asks for.
set -e
base="$1"; target="$2"; opencv="$3"
aars="$target/aars"; out="$target/aar"; gen="$target/generated-sources/r"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/native"
resargs=(); packages="com.tms.android.lib"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # androidx.test:monitor is Robolectric's, and so the tests'
    case "$name" in androidx.test.*) classes="$target/test-classes";; *) classes="$target/classes";; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resargs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
# The committed Manifest.java is the one built.
rm -f "$gen/com/tms/android/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.tms.android
PROPS
# CreateImageActivity loads "opencv_java3": the jar's library for this machine, under that name.
case "$(uname -m)" in aarch64|arm64) arch=ARMv8;; *) arch=x86_64;; esac
jar="$opencv"
if [ -n "$jar" ] && [ ! -f "$target/native/libopencv_java3.so" ]; then
  so=$(unzip -Z1 "$jar" | grep "linux/$arch/.*\.so$" | head -1)
  unzip -p "$jar" "$so" > "$target/native/libopencv_java3.so"
fi
