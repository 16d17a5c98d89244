#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (listed in target/aar.classpath by the pom) into
# target/classes, and the test-only ones (target/test-aar.classpath) into target/test-classes,
# then runs Debian's aapt over the app's resources and theirs: it writes the R classes to
# target/generated-sources/r and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target
aars=$out/aars
rm -rf "$aars" "$out/generated-sources/r"
mkdir -p "$aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
IFS=: read -ra list < "$out/test-aar.classpath" || true
for aar in "${list[@]}"; do
  unzip -p "$aar" classes.jar > "$aars/classes.jar"
  unzip -qo "$aars/classes.jar" -d "$out/test-classes"
done
res=(-S src/main/res)
packages=()
IFS=: read -ra list < "$out/aar.classpath" || true
for aar in "${list[@]}"; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# aapt v1 reads neither <id name=.../> in values files nor a format on an android: attr.
find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
  -e 's/format="[^"]*"[[:space:]]+(name="android:)/\1/g' {} +
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.apk"
