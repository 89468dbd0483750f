#!/bin/sh
# Starts the program from its folder (the one `mvn package` lays out as target/AweSync.Mail).
# Arguments are passed through (-synchonce, -exit). JAVA_OPTS adds JVM options, such as the
# trust store of the Google stand-in (see README).
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -jar AweSync.Mail.jar "$@"
