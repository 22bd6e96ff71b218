#!/usr/bin/env bash
# Android-Teil des Maven-Builds (von maven-antrun aufgerufen, Argumente: die AAR-Dateien):
# entpackt die AARs, legt ihre Klassen nach target/classes, packt Manifest, Ressourcen und
# Assets mit Debians aapt nach target/res.apk und übersetzt die R-Klassen von androidx.
set -e
t=target; rm -rf $t/aar $t/r; mkdir -p $t/r $t/classes; S=()
for f in "$@"; do
  d=$t/aar/$(basename "$f" .aar); mkdir -p $d; unzip -qo "$f" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] || continue
  # aapt v1 kennt weder <id name=…/> noch android:lStar (API 31)
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/"android:lStar"/"android_lStar" format="float"/g; s/android:lStar/android_lStar/g' {} +
  S+=(-S $d/res)
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
  -A src/main/assets -F $t/res.apk -J $t/r --extra-packages androidx.activity:androidx.appcompat:\
androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:\
androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
javac -nowarn -d $t/classes $(find $t/r/androidx -name R.java)
