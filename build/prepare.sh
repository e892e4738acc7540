#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs' classes and makes R and the resource APK with aapt.
# Usage: prepare.sh <extra R packages, ':'-separated>
set -euo pipefail
cd "$(dirname "$0")/.."
extra="$1"
t=target
rm -rf "$t/aar-res" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/aapt"

# AAR classes: main ones into target/classes, test-only ones (androidx.test) into target/test-classes.
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest="$t/test-classes"
  [ -f "$t/aars/main/$name.aar" ] && dest="$t/classes"
  work="$t/aar-res/$name"
  mkdir -p "$work"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$t/classes" ] || { rm -rf "$work"; continue; }
  if [ -s "$work/R.txt" ] && [ -d "$work/res" ]; then
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)"
    # aapt 10 reads neither format= on android: attrs, the <id name=".."/> shorthand, nor
    # android:lStar (unknown to its framework): mend those copies.
    find "$work/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g' \
      -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
  else
    rm -rf "$work/res"
  fi
done

resdirs=()
for r in "$t"/aar-res/*/res; do [ -d "$r" ] && resdirs+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" -J "$t/generated-sources/aapt" -F "$t/app-resources.ap_" \
  --extra-packages "$extra"
# R's ..._android_lStar index takes the value of ..._lStar where a styleable had both.
find "$t/generated-sources/aapt" -name R.java -print0 | xargs -0 -r perl -0pi -e \
  's/(public static (?:final )?int (\w+)_lStar\s*=\s*(\d+);)/$1 public static final int $2_android_lStar=$3;/g'

exit 0
