#!/usr/bin/env bash
# Makes stubs/stub.p12: the replacement server's TLS key and self-signed certificate, which names
# every host the app calls over https (and the other hosts it names) as SANs. The tests and the
# start command also use this file as their trust store (password changeit).
set -euo pipefail
cd "$(dirname "$0")"
SAN=$(grep -v '^#' hosts | awk '$2 != "localhost" {printf "%sdns:%s", (n++ ? "," : ""), $2}')
rm -f stub.p12
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12 \
  -keystore stub.p12 -storepass changeit -keypass changeit -dname "CN=www.travel.example" -ext "SAN=$SAN"
