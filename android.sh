#!/bin/bash
# Run by Maven at initialize: unpacks the libraries of android-deps.txt, links the resources with aapt.
set -e
d=target/android
[ -f $d/app.ap_ ] && exit 0
mkdir -p $d/gen target/classes
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  sed 's|\(.*\):\(.*\):\(.*\):\(.*\)|<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>|' android-deps.txt
  echo '</dependencies></project>'; } > $d/pom.xml
mvn -q -B -f $d/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$d/lib"
for f in $d/lib/*.jar; do unzip -qon $f -d target/classes; done
for f in $d/lib/*.aar; do
  x=${f%.aar}
  unzip -qo $f -d $x
  [ -f $x/classes.jar ] && unzip -qon $x/classes.jar -d target/classes
  [ -f $x/res/values/values.xml ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' -e '/android:lStar/d' $x/res/values/values.xml
  [ -d $x/res ] && res="$res -S $x/res"
  [ -s $x/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $d/gen -F $d/app.tmp --extra-packages ${pkgs#:}
javac -d target/classes $(find $d/gen -name R.java)
mv $d/app.tmp $d/app.ap_
