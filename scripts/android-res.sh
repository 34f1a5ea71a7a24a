#!/usr/bin/env bash
# Packages the app's resources with those of every AAR (Debian's aapt against Android 10's
# framework-res.apk) and writes the R classes of the app and of each library.
# Usage: android-res.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
root=$1 target=$2 framework=$3
aars=$target/aar work=$target/aar-res gen=$target/generated-sources/r
rm -rf "$work" "$gen" && mkdir -p "$work" "$gen"
args=() pkgs=()
for aar in "$aars"/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] || continue
  # aapt (v1) knows neither resource folders for Android 11 and later nor aapt2's <id> shorthand.
  # Glance's layouts for Android 12 and later name only Android 10's attributes and are what it
  # inflates there: they stay.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' \
    ! -regex '.*/glance-appwidget-[^/]*/res/layout-v3[13]' -exec rm -rf {} +
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$dir/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^ir\.brasalio\.present' | paste -sd: -)
# The app's library modules keep their own R packages.
extra=$extra:ir.brasalio.present.core.designsystem:ir.brasalio.present.feature.notify:ir.brasalio.present.widget
# Android 10's framework-res.apk names neither of the foreground service types microphone and specialUse:
# aapt packages a copy without them (Robolectric reads the manifest itself).
mkdir -p "$target/aapt-manifest"
sed 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt-manifest/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The committed R classes stay; their generated copies are not compiled.
(cd "$root/src/main/java" && find . -name R.java) | while read -r committed; do rm -f "$gen/$committed"; done
