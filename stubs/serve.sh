#!/usr/bin/env bash
# Starts the download server's stand-in on 127.0.0.1:PORT, serving stubs/www/, after building
# the client's stand-in into it as client.jar when that is missing.
set -e
cd "$(dirname "$0")"
if [ ! -f www/client.jar ]; then
	classes=$(mktemp -d)
	javac -d "$classes" StandInClient.java
	jar --create --file www/client.jar --main-class StandInClient -C "$classes" .
	rm -rf "$classes"
fi
exec java DownloadServer.java www "${1:-8080}"
