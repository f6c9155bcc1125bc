#!/usr/bin/env bash
# Starts the stand-in IS host (stubs/, not the real server) with the package WiaServiceProfiler loaded.
# Builds the project, lays out the server folder 002_wia/target/server (config/ kept from earlier
# runs), then reads service lines from standard input: folder.sub:service key=value ...
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package >&2
server=002_wia/target/server
pkg=$server/packages/WiaServiceProfiler
mkdir -p "$pkg/code/jars"
cp -rn 002_wia/package/. "$pkg/"
cp 002_wia/package/manifest.properties "$pkg/"
rm -f "$pkg"/code/jars/*.jar
cp 002_wia/target/wia-service-profiler-*.jar 002_wia/target/jars/*.jar "$pkg/code/jars/"
cd "$server"
exec java -cp "$(ls ../../../stubs/target/is-host-stubs-*.jar)" com.wm.app.b2b.server.ConsoleHost WiaServiceProfiler
