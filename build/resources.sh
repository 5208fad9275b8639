#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aar
# (classes into target/classes, res into aapt), runs Debian's aapt over the app's, Capacitor's and the
# AARs' resources into target/resources.apk and the R classes, then checks that every id pinned in
# the committed R.java is the id in aapt's R.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/assets $T/generated-sources/r $T/lstar
mkdir -p $T/classes $T/aar-res $T/assets $T/generated-sources/r $T/lstar/res/values
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  dir=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows only the long form of id items.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/

# androidx.core names android:lStar (API 31), which Debian's API 29 framework lacks: a one-attribute
# "android" package gives it its real id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/lstar.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I $FRAMEWORK -I $T/lstar/lstar.apk --extra-packages "$packages" \
  -J $T/generated-sources/r --output-text-symbols $T -F $T/resources.apk 2> $T/aapt.log \
  || { cat $T/aapt.log; exit 1; }
# The committed R.java is the app's R class; aapt's copy stays out of the compile.
rm $T/generated-sources/r/com/obveren/app/R.java

# For the portal stand-in (stubs/): its certificate for portal.example, a trust store for the test
# JVM, and a hosts file that points portal.example at this machine.
if [ ! -f $T/trust.p12 ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -dname CN=portal.example -ext san=dns:portal.example \
    -validity 3650 -storetype PKCS12 -keystore $T/portal.p12 -storepass portal -keypass portal
  keytool -exportcert -alias portal -keystore $T/portal.p12 -storepass portal -file $T/portal.crt
  keytool -importcert -noprompt -alias portal -file $T/portal.crt -storetype PKCS12 -keystore $T/trust.p12 -storepass portal
fi
echo "127.0.0.1 portal.example" > $T/hosts

awk 'FNR == NR { if ($1 == "int") id[$2 " " $3] = $4; next }
     /static final class/ { type = $5 }
     /public static int/ { split($4, kv, /[=;]/); key = type " " kv[1]
       if (key in id && id[key] != sprintf("0x%08x", kv[2])) { print "R.java pins " key " at " kv[2] ", aapt gave " id[key]; bad = 1 } }
     END { exit bad }' $T/R.txt src/main/java/com/obveren/app/R.java
