#!/bin/bash
# Stand-in for the browser's certificate database (the desktop client's key store).
# Builds, under the home folder given (default: $HOME), the shared NSS database <home>/.pki/nssdb
# that the "Chrome" browser argument uses (sql format, empty password), and a Firefox profile
# (<home>/.mozilla/firefox/profiles.ini and its folder) with its own database for "Firefox".
# Each holds an RSA 2048 and an EC P-256 signing key with self-signed certificates made by keytool.
# Needs keytool (JDK) and certutil and pk12util (Debian's libnss3-tools).
set -euo pipefail
home_dir=${1:-$HOME}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

keytool -genkeypair -keystore "$work/rsa.p12" -storetype PKCS12 -storepass changeit -alias rsa \
    -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -dname "CN=Test RSA Signer,O=Test,C=SI" \
    -validity 3650 -ext KeyUsage=digitalSignature,nonRepudiation
keytool -genkeypair -keystore "$work/ec.p12" -storetype PKCS12 -storepass changeit -alias ec \
    -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA -dname "CN=Test EC Signer,O=Test,C=SI" \
    -validity 3650 -ext KeyUsage=digitalSignature,nonRepudiation

make_db() {
    rm -rf "$1"
    mkdir -p "$1"
    certutil -N -d "sql:$1" --empty-password
    for key in rsa ec; do
        pk12util -i "$work/$key.p12" -d "sql:$1" -W changeit -K "" > /dev/null
    done
}

make_db "$home_dir/.pki/nssdb"
make_db "$home_dir/.mozilla/firefox/test.default"
cat > "$home_dir/.mozilla/firefox/profiles.ini" <<INI
[Profile0]
Name=default
IsRelative=1
Path=test.default
Default=1
INI
echo "NSS databases built under $home_dir"
