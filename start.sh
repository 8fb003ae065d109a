#!/usr/bin/env bash
# The start: builds, then runs the stub server and the app (com.neusoft.host.AppStart) under
# Robolectric with the JVM settings that point the app's hosts at this machine. Commands on stdin
# (README, The start): screen, tap, press, hold, type, back, wait, home, device, js, open, share.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/server/hosts \
  -Djavax.net.ssl.trustStore=stubs/server/stub.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=80 \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.neusoft.host.AppStart
