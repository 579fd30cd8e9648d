#!/usr/bin/env bash
# Compiles src/main/res and each AAR's res/ with aapt2 and links them, with src/main/assets, against the
# framework into one resource apk; writes the R classes (the manifest package and --extra-packages) to target/generated-sources/r
# and Robolectric's test_config.properties. Ids named in the committed
# com/taptap/sdk/components/androidx/R.java are pinned with --stable-ids so that file stays valid.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/sdk/target"
aars="$root/libs/target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$root/src/main/AndroidManifest.xml"
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
work="$target/aapt"
gen="$target/generated-sources/r"
rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$gen" "$target/test-config/com/android/tools"

# stable ids from the committed R.java
awk -v pkg="$package" '
  /public static final class [a-z]+ / { type=$5 }
  type!="styleable" && /public static final int [A-Za-z0-9_]+ = 0x/ {
    name=$5; val=$7; sub(";", "", val); print pkg ":" type "/" name " = " val }
' "$root/src/main/java/com/taptap/sdk/components/androidx/R.java" > "$work/stable-ids.txt"

overlays=()
extra=()
for dir in "$aars"/*/; do
  m="$dir/AndroidManifest.xml"
  [ -f "$m" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && extra+=("$p")
  if [ -d "$dir/res" ]; then
    name=$(basename "$dir")
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
done
aapt2 compile --dir "$root/src/main/res" -o "$work/flat/project.zip"
# R classes the project's code imports besides the manifest package's
extra+=(com.taptap.sdk.common com.taptap.sdk.leaderboard.androidx com.taptap.sdk.profile.androidx com.taptap.sdk.profile)
extra_list=$(IFS=:; echo "${extra[*]}")

aapt2 link -I "$framework" --manifest "$manifest" --auto-add-overlay "${overlays[@]}" -R "$work/flat/project.zip" \
  -A "$root/src/main/assets" \
  --java "$gen" --extra-packages "$extra_list" --stable-ids "$work/stable-ids.txt" \
  --min-sdk-version 21 --target-sdk-version 34 -o "$target/resources.apk"

cp "$manifest" "$target/AndroidManifest.xml"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$target/AndroidManifest.xml
android_custom_package=$package
PROPS
