#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ to aapt), compiles the app's resources
# with aapt into R and a resource apk for Robolectric, and makes the stand-in server's TLS keystore.
set -e
B=$1 KS=$2 SRC=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/r" "$B/aar"
res=() pkgs=com.calritec.uyaniktvlib:com.calritec.uyaniktvmobillib
for scope in main test; do
  for a in "$B/aars/$scope"/*.aar; do
    n=$(basename "$a" .aar); d="$B/aar/$n"
    [ "$scope" = test ] && [ -e "$B/aars/main/$n.aar" ] && continue
    if [ ! -d "$d" ]; then
      unzip -qo "$a" -d "$d"
      out="$B/classes"; [ "$scope" = test ] && out="$B/test-classes"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
      done
      [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    fi
    if [ "$scope" = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$SRC/src/main/AndroidManifest.xml" \
  -S "$SRC/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$B/generated-sources/r" -F "$B/resources.ap_"
[ -f "$KS" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$KS" -storepass changeit -keypass changeit
