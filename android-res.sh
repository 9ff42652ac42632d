#!/bin/sh
# Runs in generate-sources (exec-maven-plugin), from the project directory. Needs: unzip, aapt, android-framework-res.
# In:  target/aars-main.txt, target/aars-test.txt (':'-separated .aar paths, from dependency:build-classpath)
# Out: AAR classes.jar (+ libs/*.jar) unpacked into target/classes (test-only AARs into target/test-classes);
#      com.elvatra.downloader.R plus one R per AAR package (that AAR's symbols, the app's ids), compiled into target/classes;
#      target/resources.ap_ (aapt resource apk) and Robolectric's com/android/tools/test_config.properties.
set -eu
T=target; PKG=com.elvatra.downloader; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/r-src; mkdir -p $T/aar $T/r-src $T/classes $T/test-classes/com/android/tools
main=":$(cat $T/aars-main.txt):"; RES=""; LIBS=""
for f in $(tr ':' ' ' < $T/aars-test.txt); do
  d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  case "$main" in *":$f:"*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $out = $T/classes ] || continue
  LIBS="$LIBS $d"
  [ -d "$d/res" ] || continue
  RES="$RES -S $d/res"
  # AAPT2-era syntax that aapt 1 rejects: <id name=..>, format= on android: attrs in a declare-styleable,
  # and layouts that use @id/x before declaring @+id/x
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 -I $FW \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -J $T/r-src -F $T/resources.ap_ --output-text-symbols $T
# Library R classes, as the Android Gradle plugin makes them: the symbols of the AAR's R.txt with the app's values
for d in $LIBS; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  r=$T/r-src/$(echo "$p" | tr . /)/R.java
  [ -s "$d/R.txt" ] && [ ! -f "$r" ] || continue; mkdir -p "$(dirname "$r")"
  awk -v pkg="$p" 'NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want { v = $0; sub(/^[^{]*/, "", v); if ($1 == "int") v = $4
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n" }
    END { printf "package %s;\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]; print "}" }' \
    "$d/R.txt" $T/R.txt > "$r"
done
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-src -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
P
