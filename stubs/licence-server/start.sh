#!/usr/bin/env bash
# Stand-in for the maker's licence server, which can't be had: starts LicenceServer.java, which always refuses.
# At first start it makes a self-signed certificate for localhost in target/licence-server.p12 beside this file;
# the client's JVM can trust it with -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit.
# Usage: start.sh [port, default 8443] [refusal code, default 4096]
set -e
dir=$(cd "$(dirname "$0")" && pwd)
keystore="$dir/target/licence-server.p12"

if [ ! -f "$keystore" ]; then
    mkdir -p "$dir/target"
    keytool -genkeypair -alias licence-server -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
        -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$keystore" -storepass changeit
fi

exec java "$dir/LicenceServer.java" "$keystore" changeit "${1:-8443}" "${2:-4096}"
