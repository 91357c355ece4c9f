#!/bin/sh
# Builds the native stand-ins in this folder (each .c says what it stands in for) with the
# machine's gcc into <out dir>/lib<name>.so. Usage: build.sh <out dir> <java home>
set -e
src=$(dirname "$0")
out=$1
jdk=$2
mkdir -p "$out"
for c in "$src"/*.c; do
    name=$(basename "$c" .c)
    so="$out/lib$name.so"
    if [ "$so" -nt "$c" ]; then
        continue
    fi
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c"
done
