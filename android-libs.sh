#!/bin/bash
# Merges the AARs of android-libs.txt and the R classes that aapt makes into target/android-libs.jar.
set -e
[ -f target/android-libs.jar ] && exit 0
T=target/libs; rm -rf $T; mkdir -p $T/dl $T/cls $T/gen $T/x
eval echo $(cat android-libs.txt) | tr ' ' '\n' | xargs -P4 -I{} mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact={} -DoutputDirectory=$T/dl
for f in $T/dl/*; do
  case $f in *.jar) unzip -qo $f -d $T/cls; continue;; esac
  d=$T/x/$(basename $f .aar); unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/cls
  [ -f $d/res/values/values.xml ] && sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' $d/res/values/values.xml
  [ -d $d/res ] && S="$S -S $d/res"
  [ -d $d/assets ] && A="-A $d/assets"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J $T/gen --extra-packages ${P#:}
find $T/gen -name R.java ! -path '*/SVS/*' | xargs javac -nowarn -d $T/cls
jar cfM target/android-libs.jar -C $T/cls .
