#!/usr/bin/env bash
# Starts the mod on the stand-in host (see README): builds it, serves the synthetic sample tiles with the
# JDK's jwebserver on 127.0.0.1:8765, runs the stand-in launcher net.minecraft.server.Main in the
# git-ignored folder run/ with the sample config, and stops the tile server at the end.
# Arguments go to the launcher: [--loader fabric|neoforge] [--client] [--place NAME] [--preset ID].
# Commands (without the slash) are read from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p run
cp -r stubs/sample/config run/
"$JAVA_HOME/bin/jwebserver" -b 127.0.0.1 -p 8765 -d "$PWD/stubs/sample/tiles" > run/tiles.log 2>&1 &
trap 'kill $!' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
cd run
"$JAVA_HOME/bin/java" -cp "../target/classes:$(cat ../target/classpath.txt)" net.minecraft.server.Main "$@"
