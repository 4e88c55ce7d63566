#!/bin/sh
# Unpacks the libraries' AARs (their classes go on the class path through target/classes),
# then makes R.java and the resource package from src/main/res and the libraries' res.
# AndroidX core's res defines three of support-compat's attributes again, which aapt refuses:
# there they only name support-compat's.
set -e
cd "$(dirname "$0")"
T=target; S=""; P=""; A=""
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
  # Their assets too, where code reads them through the class loader (the phone-number rules),
  # and in the resource package, where the libraries read them through the context (the picker)
  [ -d "$d/assets" ] && cp -r "$d/assets" $T/classes/ && A="$A -A $d/assets"
  case "$d" in */androidx.core.core-*) perl -0pi -e 's#<attr (?:format="integer" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)">.*?</attr>#<attr name="$1"/>#gs' "$d/res/values/values.xml";; esac
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -A src/main/assets$A --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "${P#:}" -F $T/resources.ap_
