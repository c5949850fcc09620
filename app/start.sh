#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ on this machine, then the host stand-in application with
# the built bundles. Settings (environment variables, all optional):
#   LICENSE_DIR     static licence directory (-Dcom.talbetia.licensedir), default app/licenses
#   LICENSE_PORT    port of the licence server stand-in, default 8081
#   LICENSE_TYPES   licence types it lists, default ServerSmall,PersonalProductivity
#   STORE_PORT      port of the store stand-in, default 8082
#   METADATA_PORT   port of the cloud metadata stand-in, default 8083
#   PRIVATE_IP, AWS_INSTANCE_ID, AWS_PRODUCT_CODES, AZURE_VM_ID, AZURE_PUBLISHER, AZURE_SKU
#                   values the metadata stand-in answers with (the private IP defaults to this
#                   machine's first address, which the AWS and Azure checks require to be local)
set -euo pipefail
cd "$(dirname "$0")/.."
LICENSE_DIR=$(realpath "${LICENSE_DIR:-app/licenses}")
LICENSE_PORT=${LICENSE_PORT:-8081}
STORE_PORT=${STORE_PORT:-8082}
METADATA_PORT=${METADATA_PORT:-8083}

mvn -B -q install -DskipTests
java -cp stubs/target/classes standin.servers.StandInServers \
    --license-port "$LICENSE_PORT" --license-types "${LICENSE_TYPES:-ServerSmall,PersonalProductivity}" \
    --store-port "$STORE_PORT" --metadata-port "$METADATA_PORT" \
    --private-ip "${PRIVATE_IP:-$(hostname -I | cut -d" " -f1)}" --aws-instance-id "${AWS_INSTANCE_ID:-i-0123456789abcdef0}" \
    --aws-product-codes "${AWS_PRODUCT_CODES:-code1}" --azure-vm-id "${AZURE_VM_ID:-vm-1}" \
    --azure-publisher "${AZURE_PUBLISHER:-knime}" --azure-sku "${AZURE_SKU:-sku}" &
servers=$!
mountpoints=$(mktemp --suffix=.ini)
trap 'kill $servers; rm -f "$mountpoints"' EXIT

# The mount table reads its mount points from this preference; the licence server is mounted there.
echo "org.knime.workbench.explorer.view/knime.explorer.mountpoint.xml=<mountpoints><mountpoint id=\"LicenseServer\" address=\"http://127.0.0.1:$LICENSE_PORT/rest\"/></mountpoints>" \
    > "$mountpoints"
mvn -B -q -Pstart -pl platform,app package -Dlicensedir="$LICENSE_DIR" -Dmountpoints="$mountpoints" \
    -Dstore.server="http://127.0.0.1:$STORE_PORT/rest" -Dmetadata="http://127.0.0.1:$METADATA_PORT"
