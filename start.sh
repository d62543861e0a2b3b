#!/bin/bash
# Starts the Butler server from target/ in the working directory, which holds
# Profiles.properties, the databases and the logs. Restart Server ends the
# server with 0 and it is started again; any other exit (Shut Down Server: 87)
# ends this script with that code.
jar="$(dirname "$0")/target/butler-server.jar"
while true; do
  java -jar "$jar"
  code=$?
  if [ "$code" -ne 0 ]; then
    exit "$code"
  fi
done
