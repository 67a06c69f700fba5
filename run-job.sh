#!/usr/bin/env bash
# Starts one job as the host service would: ./run-job.sh <engine class> <job parameter file>
# Settings: DMS_DATA (stand-in data folder, default sample/data), DMS_STORE (archive store,
# default <data>/archive-store).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$here/target/classpath.txt" ] || [ ! -d "$here/target/native" ]; then
	(cd "$here" && mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
fi
data=${DMS_DATA:-$here/sample/data}
exec java -Djava.library.path="$here/target/native" \
	-Ddms.standin.data="$data" -Ddms.standin.store="${DMS_STORE:-$data/archive-store}" \
	-cp "$here/target/classes:$(cat "$here/target/classpath.txt")" com.dratetro.standin.HostRunner "$@"
