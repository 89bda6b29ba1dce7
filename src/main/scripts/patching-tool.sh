#!/bin/sh
# Runs the Patching Tool from its own folder, where it reads lib/patching-tool.jar,
# <profile>.properties and patches/.

cd "$(dirname "$0")" || exit 1

exec java -jar lib/patching-tool.jar "$@"
