#!/usr/bin/env bash
# 例を WEB-INF/classes に配置して実行する：bash example/run.sh Alice Bob Carol
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/example.cp
classes=target/example/WEB-INF/classes
mkdir -p "$classes"
cp=target/classes:$(cat target/example.cp)
javac --release 8 -encoding UTF-8 -cp "$cp" -d "$classes" example/Example.java
cp example/example.properties example/example.xml "$classes"
java -cp "$classes:$cp" Example "$@"
