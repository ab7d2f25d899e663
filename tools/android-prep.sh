#!/usr/bin/env bash
# Android steps that Gradle would do, for the Maven build (called by pom.xml in generate-sources):
# unpack the AARs that maven-dependency-plugin copied to target/aar/{main,all}, put their classes on
# the class path, and link the app's resources with theirs through Debian's aapt.
# Usage: tools/android-prep.sh TARGET_DIR
set -euo pipefail
T=$(mkdir -p "$1" && cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
mkdir -p "$X" "$T/classes" "$T/test-classes"

# 1. Explode each AAR once; unzip its jars into classes (main) or test-classes (test only).
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$X/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
  done
  # aapt 10 rejects two forms in these values files: rewrite them in place (the copy is ours).
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
  fi
  touch "$dir/.done"
done

# 2. Link the resources: the app's -S first, so it wins; each AAR package gets its R class.
args=() pkgs=()
for dir in "$X"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" "${args[@]}" -A "$ROOT/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's R is the hand-written src/main/java/com/nortatra/soulsync/R.java (public.xml pins its ids).
rm -f "$T/generated-sources/r/com/nortatra/soulsync/R.java"

# 3. The test APK Robolectric reads: the app's manifest plus the activity that ui-test-manifest adds
#    for Compose tests (Gradle merges it into the test manifest), linked like the app's.
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$ROOT/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" "${args[@]}" -A "$ROOT/src/main/assets" -F "$T/test-resources.ap_"
