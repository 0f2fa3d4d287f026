#!/bin/bash
# Builds the native stand-ins into the folder given as $1 (the tests' java.library.path):
# every stubs/native/<name>.c becomes lib<name>.so; the libraries that the app loads but whose
# work is done elsewhere (or nowhere, see README) are built empty.
set -e
out=$1; mkdir -p "$out"; here=$(cd "$(dirname "$0")" && pwd)
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$(basename "$c" .c).so" "$c"
done
for n in common ip_soap_common ip_utilities ip_client_service_server ip_asterisk_service_client ovpncli avutil swscale avcodec avformat; do
  echo "" | gcc -shared -fPIC -x c -o "$out/lib$n.so" -
done
