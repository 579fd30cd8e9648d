#!/usr/bin/env bash
# Unpacks each AAR in $1/aar-files: res/ and AndroidManifest.xml to $1/aars/<name>/, classes.jar into
# $1/classes (this module's jar); androidx.test monitor (test only) goes to $1/test-jars instead.
set -euo pipefail
target="$1"
rm -rf "$target/aars" "$target/test-jars"
mkdir -p "$target/aars" "$target/classes" "$target/test-jars"
for aar in "$target"/aar-files/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aars/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" 'classes.jar' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] || continue
  if [ "$name" = "androidx.test.monitor" ]; then
    mv "$dir/classes.jar" "$target/test-jars/monitor.jar"
  else
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*.version' 'META-INF/MANIFEST.MF'
  fi
done
