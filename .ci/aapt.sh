#!/bin/bash
# Run by pom.xml: unpacks the AARs' classes into target/classes, makes R with Debian's aapt
# and tells Robolectric where the resources are.
set -e
T=target; C=$T/classes; G=$T/gen
rm -rf $T/aar $G; mkdir -p $T/aar $G $C/com/android/tools
S=(); P=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] || continue
    unzip -qo $j -x 'META-INF/*' -d $C 2>/dev/null || true
    unzip -qo $j 'META-INF/*.kotlin_module' -d $C 2>/dev/null || true
  done
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/(<attr) format="[^"]*" (name="android:)/\1 \2/g; s/"@id\//"@+id\//g' {} +
  S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
javac -nowarn -d $C $(find $G -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $C/com/android/tools/test_config.properties
