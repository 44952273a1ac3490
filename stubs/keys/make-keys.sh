#!/usr/bin/env bash
# make-keys.sh: made the stand-in key material beside it (OpenSSL 3), valid for 100 years.
# A .sm2 file is the stand-in's own format: the password-encrypted PKCS#8 key, then its certificate, in PEM.
set -euo pipefail
cd "$(dirname "$0")"
pass=Passw0rd1
for party in merchant bank; do
  openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:SM2 -out $party-sm2.key
  openssl req -new -x509 -days 36500 -key $party-sm2.key -sm3 -sigopt distid:1234567812345678 \
    -subj "/CN=$party SM2" -outform DER -out $party-sm2.cer
  { openssl pkcs8 -topk8 -v2 aes-256-cbc -in $party-sm2.key -passout pass:$pass
    openssl x509 -inform DER -in $party-sm2.cer; } >$party.sm2
  openssl req -new -x509 -days 36500 -newkey rsa:2048 -nodes -keyout $party-rsa.key \
    -subj "/CN=$party RSA" -out $party-rsa.pem
  openssl x509 -in $party-rsa.pem -outform DER -out $party-rsa.cer
  openssl pkcs12 -export -inkey $party-rsa.key -in $party-rsa.pem -passout pass:$pass -out $party.pfx
  rm $party-sm2.key $party-rsa.key $party-rsa.pem
done
