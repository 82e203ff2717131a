#!/bin/sh
# Android prep for a plain-Maven build; run by exec-maven-plugin in generate-sources,
# cwd = project basedir, JAVA_HOME = the JDK running Maven.  Usage: android-prep.sh <framework-res.apk> <version>
#  1. unpack each AAR copied by dependency:copy-dependencies (target/aars = compile scope,
#     target/test-aars = test scope) and extract its classes.jar + libs/*.jar into
#     target/classes resp. target/test-classes (= onto Maven's class paths);
#  2. aapt: R.java for the library package and every AAR package (--extra-packages),
#     plus a binary resource apk (target/resources.ap_) for Robolectric;
#  3. write BuildConfig.java and Robolectric's com/android/tools/test_config.properties.
set -eu
FRAMEWORK_RES=$1
VERSION=$2
B=$(pwd)
T=$B/target
# extract <zip> into <dir>: unzip if installed (fast), else the JDK's jar tool (one JVM per archive)
if command -v unzip >/dev/null 2>&1; then x() { unzip -qo "$1" -d "$2"; }
else x() { (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1"); }; fi
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

unpack() { # <dir holding *.aar> <class output dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d"
    x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

RES_ARGS=""
for d in "$T"/aars/*/; do
  if [ -d "${d}res" ]; then RES_ARGS="$RES_ARGS -S ${d}res"; fi
done
# R classes are needed for every AAR whose R.txt is non-empty (its code uses its own R)
PKGS=$(for d in "$T"/aars/*/; do
         if [ -s "${d}R.txt" ]; then pkg_of "${d}AndroidManifest.xml"; fi
       done | sort -u | paste -sd: -)

mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$B/src/main/res" -S "$B/stubs/res" $RES_ARGS \
  --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# BuildConfig, as the Android build writes it (ChatCommunicationCenter reads it by reflection)
PKG=$(pkg_of "$B/src/main/AndroidManifest.xml")
cat > "$T/generated-sources/r/$(echo "$PKG" | tr . /)/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final String APPLICATION_ID = "$PKG";
  public static final String VERSION_NAME = "$VERSION";
}
JAVA

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
