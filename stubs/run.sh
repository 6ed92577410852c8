#!/usr/bin/env bash
# Starts the stand-in servers (stubs/StubServer.java, ports 80 and 443) with a self-signed
# certificate for www.transit.example, runs the given command, then stops them.
# Usage: [STUB_DATA=folder] bash stubs/run.sh COMMAND...   (the JVM that runs the app reads stubs/hosts and
# stubs/build/trust.p12, see pom.xml)
set -u
cd "$(dirname "$0")/.."
b=stubs/build
if [ ! -f $b/trust.p12 ]; then
  mkdir -p $b
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.transit.example \
    -ext SAN=dns:www.transit.example -keystore $b/stub.p12 -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $b/stub.p12 -storepass changeit -file $b/stub.cer >/dev/null 2>&1
  keytool -importcert -alias stub -file $b/stub.cer -keystore $b/trust.p12 -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
fi
# STUB_DATA names another data folder, which gets a fresh copy of stubs/data (the tests edit it).
data=${STUB_DATA:-stubs/data}
if [ "$data" != stubs/data ]; then rm -rf "$data"; mkdir -p "$data"; cp stubs/data/* "$data"; fi
export STUB_DATA=$data
java stubs/StubServer.java "$data" $b/stub.p12 > $b/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 100); do
  grep -q "stub servers on" $b/stub.log && break
  kill -0 $stub 2>/dev/null || { cat $b/stub.log; exit 1; }
  sleep 0.2
done
"$@"
