#!/bin/bash
# Stand-in files for the network HSM (stubs/java/stubs/nethsm/NetHsmServer), made by keytool.
# Writes into the folder given (default: target/nethsm), all with the password changeit:
#  tls.p12            the TLS store: keys "server" (CN=localhost, SAN localhost and 127.0.0.1) and "client"
#  hsm/demo.p12       the HSM key store "demo": key "signer" (RSA 2048, chain signer <- ca) and the
#                     certificate-only entry "ca"
#  nethsm.properties  what KeyStore.getInstance("NetHSM").load(...) reads (HSM on https://127.0.0.1:PORT)
# Usage: stubs/nethsm.sh [FOLDER] [PORT]   (PORT default 9443)
set -euo pipefail
dir=${1:-target/nethsm}
port=${2:-9443}
pw=changeit
mkdir -p "$dir/hsm"
dir=$(cd "$dir" && pwd)
rm -f "$dir/tls.p12" "$dir/hsm/demo.p12" "$dir/ca.p12"
gen() { keytool -genkeypair -storetype PKCS12 -storepass $pw -keyalg RSA -keysize 2048 -validity 3650 "$@"; }

gen -keystore "$dir/tls.p12" -alias server -dname "CN=localhost" -ext san=dns:localhost,ip:127.0.0.1
gen -keystore "$dir/tls.p12" -alias client -dname "CN=NetHSM client"

gen -keystore "$dir/ca.p12" -alias ca -dname "CN=Test CA" -ext bc:c
gen -keystore "$dir/hsm/demo.p12" -alias signer -dname "CN=Test Signer"
keytool -exportcert -keystore "$dir/ca.p12" -storepass $pw -alias ca -rfc -file "$dir/ca.pem"
keytool -importcert -noprompt -keystore "$dir/hsm/demo.p12" -storepass $pw -alias ca -file "$dir/ca.pem"
keytool -certreq -keystore "$dir/hsm/demo.p12" -storepass $pw -alias signer \
  | keytool -gencert -keystore "$dir/ca.p12" -storepass $pw -alias ca -rfc -validity 3650 \
  | keytool -importcert -noprompt -keystore "$dir/hsm/demo.p12" -storepass $pw -alias signer
rm -f "$dir/ca.p12" "$dir/ca.pem"

cat > "$dir/nethsm.properties" <<EOF
baseUrl=https://127.0.0.1:$port
keyStoreName=demo
sslKeyStore=$dir/tls.p12
sslKeyStoreType=PKCS12
sslKeyStorePassword=$pw
sslKeyAlias=client
sslKeyPassword=$pw
EOF
echo "Made $dir/tls.p12, $dir/hsm/demo.p12 and $dir/nethsm.properties"
