#!/usr/bin/env bash
# The pom runs this first: it fetches the AndroidX AARs, unpacks their classes and makes R and res.apk with aapt.
set -e
t=$PWD/target/aar
[[ $t/ok -nt $0 && $t/ok -nt src/main/AndroidManifest.xml ]] && exit
mkdir -p $t/gen target/classes
d=
while read g v a; do for x in ${a//,/ }; do
  d+="<dependency><groupId>androidx.$g</groupId><artifactId>$x</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done; done <<E
activity 1.9.3 activity,activity-compose
arch.core 2.2.0 core-runtime
compose.animation 1.7.6 animation-android,animation-core-android
compose.foundation 1.7.6 foundation-android,foundation-layout-android
compose.material 1.7.6 material-icons-core-android,material-ripple-android
compose.material3 1.3.1 material3-android
compose.runtime 1.7.6 runtime-android,runtime-saveable-android
compose.ui 1.7.6 ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android,ui-test-android,ui-test-junit4-android
core 1.13.0 core,core-ktx
customview 1.0.0 customview-poolingcontainer
emoji2 1.2.0 emoji2
graphics 1.0.1 graphics-path
lifecycle 2.8.7 lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-savedstate
savedstate 1.2.1 savedstate
test 1.5.0 core
test 1.8.0 monitor
test.espresso 3.5.0 espresso-core,espresso-idling-resource
tracing 1.0.0 tracing
room 2.8.4 room-runtime-android
sqlite 2.6.2 sqlite-android,sqlite-framework-android
E
echo "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId><version>1</version><dependencies>$d</dependencies></project>" >$t/pom.xml
mvn -q -f $t/pom.xml dependency:copy-dependencies -DoutputDirectory=$t
s=() p=
for f in $t/*.aar; do
  a=${f%.aar}
  mkdir -p $a && (cd $a && jar xf $f && cd $OLDPWD/target/classes && jar xf $a/classes.jar)
  p+=:$(grep -o 'package="[^"]*' $a/AndroidManifest.xml | cut -c10-)
  [ -d $a/res ] && s+=(-S $a/res)
done
sed -i 's/<id name=/<item type="id" name=/' $t/*/res/values/values.xml
sed -i '/lStar/d' $t/core-1.13.0/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages ${p:1} -J $t/gen -M src/main/AndroidManifest.xml "${s[@]}" -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk
javac -d target/classes $(find $t/gen -name R.java)
touch $t/ok
