#!/bin/bash
# Links the app's resources with the AARs' ones (aapt2), as Robolectric reads them:
#   target/res/resources.ap_   the linked resources and manifest
#   target/generated-sources/r the R classes of the libraries (the app's own R is the committed R.java)
# Every resource keeps the id the committed R.java gives it (--stable-ids made from R.java).
# Usage: resources.sh APP_MODULE_DIR LIBS_TARGET_DIR
set -e
app=$1; libs=$2; src=$app/../src/main; out=$app/target/res; gen=$app/target/generated-sources/r
rm -rf "$out" "$gen" && mkdir -p "$out/flat" "$gen"
awk '/static final class [a-z_]+ \{/ { type = $5 }
     /public static int [A-Za-z0-9_]+ = -?[0-9]+;/ && type != "styleable" {
       name = $4; if (type == "style") gsub("_", ".", name)
       v = $6; sub(";", "", v); printf "com.valmetia.imemodule:%s/%s = 0x%08x\n", type, name, v }' \
  "$src/java/com/valmetia/imemodule/R.java" > "$out/stable-ids.txt"
args=(); pkgs=()
for d in "$libs"/aar/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  aapt2 compile --dir "$d/res" -o "$out/flat/$n.zip"
  args+=(-R "$out/flat/$n.zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir "$src/res" -o "$out/flat/app.zip"
# The build time, in epoch milliseconds, that TimeUtils.getBuildDiffDays reads.
mkdir -p "$out/build-res/values"
printf '<resources><string name="build_time" translatable="false">%s</string></resources>\n' \
  "$(date +%s%3N)" > "$out/build-res/values/build.xml"
aapt2 compile --dir "$out/build-res" -o "$out/flat/build.zip"
aapt2 link -I "$libs/framework.apk" --manifest "$src/AndroidManifest.xml" -o "$out/resources.ap_" \
  "${args[@]}" -R "$out/flat/app.zip" -R "$out/flat/build.zip" --auto-add-overlay --warn-manifest-validation --java "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --stable-ids "$out/stable-ids.txt"
rm "$gen/com/valmetia/imemodule/R.java"
