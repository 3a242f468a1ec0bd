#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars (main) and target/test-aars (tests) onto the class paths, packages the app's and
# the libraries' resources with Debian's aapt into the apk that Robolectric loads, compiles the
# libraries' R classes, and fails when aapt's ids disagree with the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aapt $T/generated-sources/aapt
mkdir -p $T/aar $T/aapt/ext/res/values $T/generated-sources/aapt $T/classes $T/test-classes

res=() pkgs=()
for f in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aar/$(basename "$f" .aar)
  out=$T/classes; case $f in $T/test-aars/*) out=$T/test-classes;; esac
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $out = $T/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 knows no aapt2 <id name=".."/> shorthand
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")[^/]*/>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done

# Framework attributes newer than Debian's framework-res (API 29), with their real ids.
cat > $T/aapt/ext/AndroidManifest.xml <<'X'
<manifest package="android"/>
X
cat > $T/aapt/ext/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
X
aapt package -f -x -M $T/aapt/ext/AndroidManifest.xml -S $T/aapt/ext/res -I $FW -F $T/aapt/ext.apk 2>$T/aapt/warn.log || { cat $T/aapt/warn.log >&2; exit 1; }

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $T/aapt/ext.apk \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/aapt -F $T/aapt/resources.ap_ 2>>$T/aapt/warn.log || { cat $T/aapt/warn.log >&2; exit 1; }

# The committed R.java is the app's R: every id in it must be the one aapt gave.
app=$T/generated-sources/aapt/com/fensanex/hassan/lastzonebd/R.java
awk '/class [a-z]+ /{t=$4} /static int/{gsub(/;/,""); print t"."$4"="$6}' src/main/java/com/fensanex/hassan/lastzonebd/R.java |
while IFS== read -r k v; do
  t=${k%%.*}; n=${k#*.}
  got=$(awk -v t="$t" -v n="$n" '/class [a-z]+ /{c=$4} c==t && $0 ~ "int "n"=" {sub(/.*=/,""); sub(/;.*/,""); print}' $app)
  [ "$((got))" = "$v" ] || { echo "R.java: $t.$n is $v, aapt gave ${got:-nothing}" >&2; exit 1; }
done
rm $app
javac -nowarn -d $T/classes $(find $T/generated-sources/aapt -name R.java)
