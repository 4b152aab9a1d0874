#!/bin/sh
# Run by Maven (antrun, generate-sources): unpacks the AARs that Maven resolved into
# target/aar, puts their classes on the class paths and makes R with Debian's aapt.
# It also makes the stand-in server's settings: a hosts file and a key store for channels.example.
set -e
cd target
rm -rf aarx generated-sources/r
mkdir -p aarx classes test-classes generated-sources/r
res=""
pkgs=""
for aar in $(find aar -name '*.aar' | sort); do
    dir=aarx/$(basename "$aar" .aar)-$(echo "$aar" | cksum | cut -d' ' -f1)
    unzip -qo "$aar" -d "$dir"
    case "$aar" in aar/test/*) out=test-classes ;; *) out=classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$out" = classes ] && [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J generated-sources/r -F app.ap_
echo "127.0.0.1 localhost channels.example" > hosts
[ -f stub.jks ] || keytool -genkeypair -keystore stub.jks -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -dname CN=channels.example -ext SAN=dns:channels.example -validity 3650
