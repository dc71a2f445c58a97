#!/usr/bin/env bash
# Unzips the aars that Maven copied, runs aapt over the app's res and every aar's res (one resource
# apk, R for the app and every library package), and puts the aars' classes on the classpaths
# (main aars into target/classes, test-only aars into target/test-classes).
set -euo pipefail
target=$1; framework=$2
out=$target/aars-unpacked; rdir=$target/generated-sources/r
mkdir -p "$out" "$rdir" "$target/classes" "$target/test-classes"
res_args=(); pkgs=()
for aar in "$target"/aars/*.aar "$target"/aars-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); scope=main
  case "$aar" in */aars-test/*) [ -e "$target/aars/$name.aar" ] && continue; scope=test;; esac
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      if [ $scope = main ]; then dest=$target/classes; else dest=$target/test-classes; fi
      unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
  fi
  [ $scope = main ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$rdir" -F "$target/resources.ap_"
