#!/bin/sh
# Runs Maven 3.9.9 with the arguments; fetches it first from Maven Central (via the system mvn) when missing.
set -e
T="$(cd "$(dirname "$0")" && pwd)/.tools"
if [ ! -x "$T/apache-maven-3.9.9/bin/mvn" ]; then
  mkdir -p "$T"
  # run outside the project: Maven 3.8 cannot load the Tycho 4 build extension
  (cd "$T" && mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory=. \
     && unzip -q -o apache-maven-3.9.9-bin.zip)
fi
exec "$T/apache-maven-3.9.9/bin/mvn" "$@"
