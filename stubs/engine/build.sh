#!/usr/bin/env bash
# Stand-in engine build (stubs/engine), not the real engine. Builds, for the machine it runs on
# (linux-x86_64 or linux-arm64):
#   <classes>/com/minovex/instavoip/<platform>/libjniInstaVoIP.so  the JavaCPP binding compiled
#       with the stand-in engine (include/ive_engine.h) and stubs.engine.EngineControl, where
#       InstaVoIP's Loader.load() finds it on the classpath
#   <out>/libFusionUtils.so, <out>/libInstaVoIP.so  empty shells for SNAPApplication's loadLibrary
# Usage: build.sh <classes dir> <classpath with javacpp and android-all> <out dir>
set -euo pipefail
classes=$(cd "$1" && pwd)
cp=$2
out=$3
here=$(cd "$(dirname "$0")" && pwd)
gen="$(dirname "$classes")/engine-gen"
mkdir -p "$out" "$gen"

case "$(uname -m)" in
    x86_64|amd64) platform=linux-x86_64 ;;
    aarch64|arm64) platform=linux-arm64 ;;
    *) echo "stubs/engine: unsupported machine $(uname -m)" >&2; exit 1 ;;
esac
lib="$classes/com/minovex/instavoip/$platform/libjniInstaVoIP.so"

for shell in FusionUtils InstaVoIP; do
    [ -f "$out/lib$shell.so" ] || printf '' | g++ -shared -fPIC -x c++ -o "$out/lib$shell.so" -
done

# EngineControl is compiled into the same classes dir and library as the binding.
javac -nowarn -encoding UTF-8 -d "$classes" -cp "$classes:$cp" "$here"/java/stubs/engine/*.java

# Up to date: nothing in the binding or the stand-in is newer than the library.
if [ -f "$lib" ] && [ -z "$(find "$classes/com/minovex" "$classes/stubs" "$here" -newer "$lib" -type f -print -quit)" ]; then
    exit 0
fi

builder() {
    java -cp "$cp" org.bytedeco.javacpp.tools.Builder -cp "$classes" -o jniInstaVoIP "$@" \
        'com.minovex.instavoip.**' stubs.engine.EngineControl
}
# 1. JNI source only, to learn what the engine must declare
builder -nocompile -d "$gen" >"$gen/builder.log" 2>&1 || { cat "$gen/builder.log" >&2; exit 1; }
# 2. declarations and defaults for all of it, plus the ive_api_*.h headers
java -cp "$classes:$cp" "$here/gen/GenHeader.java" "$gen/jniInstaVoIP.cpp" "$gen/include"
# 3. the library itself
builder -d "$(dirname "$lib")" -Dplatform.includepath="$here/include:$gen/include" >"$gen/builder.log" 2>&1 \
    || { grep -E 'error|Error' "$gen/builder.log" >&2; exit 1; }
echo "stubs/engine: built $lib"
