#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the class path, links the app's res with
# Capacitor's and the AARs' by Debian's aapt into the resource package that Robolectric reads, makes
# the library R classes (the two committed R.java files stay) and merges the assets.
set -e
t=$PWD/target cap=node_modules/@capacitor
rm -rf $t/res $t/r $t/assets
mkdir -p $t/res $t/r $t/assets $t/classes/com/android/tools
S="-S src/main/res -S $cap/android/capacitor/src/main/res" P=com.getcapacitor.android
for f in $t/aar/*.aar; do
  a=${f%.aar}; rm -rf $a; unzip -qo $f -d $a
  [ -f $a/classes.jar ] && unzip -qo $a/classes.jar -d $t/classes
  P=$P:$(grep -o 'package="[^"]*"' $a/AndroidManifest.xml | cut -d'"' -f2)
  if [ -d $a/res ]; then
    cp -r $a/res $t/res/${a##*/}
    # aapt1 rejects <id name=…/> in values; it takes the same id as <item type="id" …/>.
    sed -i 's/<id name=/<item type="id" name=/g' $t/res/${a##*/}/values*/*.xml 2>/dev/null || true
    S="$S -S $t/res/${a##*/}"
  fi
done
cp -r src/main/assets/. $cap/android/capacitor/src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -A $t/assets -J $t/r --extra-packages $P \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
rm $t/r/app/kickoff/predictor/R.java $t/r/androidx/viewpager/R.java
cat > $t/classes/com/android/tools/test_config.properties <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.kickoff.predictor
END
