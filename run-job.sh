#!/usr/bin/env bash
# Starts one job as the host service would: ./run-job.sh <engine class> <job parameter file>
# The job runs in the stand-in data folder (DMS_DATA, default target/sample-data: a copy of
# sample/data made at first use, so that jobs can run one after the other), where its relative and
# UNC-style paths land and where job.log takes the engines' log; the archive store is DMS_STORE
# (default <data>/archive-store).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
params=$(cd "$(dirname "$2")" && pwd)/$(basename "$2")
if [ ! -f "$here/target/classpath.txt" ] || [ ! -d "$here/target/native" ]; then
	(cd "$here" && mvn -B -q -Dstyle.color=never -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
fi
if [ -z "${DMS_DATA:-}" ] && [ ! -d "$here/target/sample-data" ]; then
	cp -r "$here/sample/data" "$here/target/sample-data"
fi
data=$(cd "${DMS_DATA:-$here/target/sample-data}" && pwd)
# the resolution ranking table is read from the working folder
[ -f "$data/ranking.properties" ] || cp "$here/src/main/resources/ranking.properties" "$data/"
cd "$data"
exec java -Djava.library.path="$here/target/native" \
	-Ddms.standin.data="$data" -Ddms.standin.store="${DMS_STORE:-$data/archive-store}" \
	-cp "$here/target/classes:$(cat "$here/target/classpath.txt")" com.dratetro.standin.HostRunner "$1" "$params"
