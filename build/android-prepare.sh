#!/bin/sh
# Android build steps Maven cannot do by itself. Run by exec-maven-plugin in generate-sources:
#   android-prepare.sh <basedir> <build directory> <java.home> <android-all jar>
# Before it, maven-dependency-plugin:copy-dependencies has copied the AARs to
# target/aar (compile scope) and target/test-aar (test scope) as <groupId>.<artifactId>.aar
#  1. unpack each AAR into target/aars/<groupId>.<artifactId>/ (res/, AndroidManifest.xml, classes.jar, ...)
#  2. unzip every classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes),
#     which puts them on Maven's compile and test class paths
#  3. aapt: R.java for the app package and for every AAR package (--extra-packages),
#     resources merged app-first (--auto-add-overlay), and the resource apk target/resources.ap_
set -eu
BASE="$1"
TARGET="$2"
JAR="$3/bin/jar"
JAVA="$3/bin/java"
ANDROID_ALL="$4"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null 2>&1 || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# extract <zip> into the current directory: unzip if installed (fast), else the JDK's jar tool
extract() {
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1"; else "$JAR" xf "$1"; fi
}

# unpack <aar dir> <exploded dir> <classes dir>
unpack() {
  rm -rf "$2"
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    name=$(basename "$aar" .aar)
    mkdir -p "$2/$name"
    (cd "$2/$name" && extract "$aar")
    for j in "$2/$name/classes.jar" "$2/$name"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$3" && extract "$j"); fi
    done
  done
  rm -rf "$3/META-INF"
}
unpack "$TARGET/aar" "$TARGET/aars" "$TARGET/classes"
unpack "$TARGET/test-aar" "$TARGET/test-aars" "$TARGET/test-classes"

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"
mkdir -p "$GEN"

# -S order = precedence (leftmost wins): the app first, then every AAR that has resources.
set --
if [ -d "$BASE/src/main/res" ]; then set -- -S "$BASE/src/main/res"; fi
PKGS="com.dalsanor.gpslib"
for d in "$TARGET"/aars/*; do
  if [ ! -f "$d/AndroidManifest.xml" ]; then continue; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    set -- "$@" -S "$d/res"
  fi
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -n "$pkg" ]; then PKGS="$PKGS $pkg"; fi
done
EXTRA=$(printf '%s\n' $PKGS | sort -u | paste -sd: -)
if [ -d "$BASE/src/main/assets" ]; then set -- "$@" -A "$BASE/src/main/assets"; fi
if [ -n "$EXTRA" ]; then set -- "$@" --extra-packages "$EXTRA"; fi

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "$@" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"

# 4. javac reads android-all's Context/ContextWrapper without the hidden int getUserId() (AppContext has a long one)
"$JAVA" -cp "$TARGET/tools/asm.jar" "$BASE/build/StripHidden.java" "$ANDROID_ALL" "$TARGET/android-patch"
