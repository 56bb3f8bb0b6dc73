#!/usr/bin/env bash
# Build step of every part with src/main/AndroidManifest.xml (the root pom's "android" profile):
# opens the support library's AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes; androidx.test's into target/test-classes), and runs Debian's aapt to
# make R (non-constant ids, so that a part that merges these resources with others may renumber
# them) and the binary resources that Robolectric reads through test_config.properties.
#   android.sh <module dir> <build dir> <R package> [extra res dirs, ':'-separated]
set -euo pipefail
module=$1 target=$2 package=$3 extra=${4:-}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_args=() packages=()
[ -d "$module/src/main/res" ] && res_args+=(-S "$module/src/main/res")
IFS=':' read -ra extras <<< "$extra"
for dir in "${extras[@]}"; do
  [ -d "$dir" ] || continue
  res_args+=(-S "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/../AndroidManifest.xml" | head -1)")
done
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) out=$target/aar/$name
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && (cd "$out" && jar xf "$aar")
    classes=$target/classes
    case "$name" in androidx.test.*) classes=$target/test-classes;; esac
    [ -f "$out/classes.jar" ] && (cd "$classes" && jar xf "$out/classes.jar" && rm -rf META-INF)
  fi
  case "$name" in androidx.test.*) continue;; esac
  [ -d "$out/res" ] && res_args+=(-S "$out/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
done
extra_packages=$(printf '%s\n' "${packages[@]}" | grep -vx "$package" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$module/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  ${extra_packages:+--extra-packages "$extra_packages"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$module/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
