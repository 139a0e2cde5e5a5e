#!/bin/bash
# Builds every part and runs every test against a throwaway PostgreSQL server: initdb into a
# temporary folder, pg_ctl on a free loopback port (as the postgres user when run as root), a
# role and a database for the tests; the server is stopped and removed afterwards.
set -euo pipefail
cd "$(dirname "$0")"
PGBIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
if [ ! -x "$PGBIN/initdb" ]; then
  echo "PostgreSQL server not found: install Debian's postgresql package" >&2
  exit 1
fi
DIR=$(mktemp -d)
RUNAS=()
if [ "$(id -u)" = 0 ]; then
  chown postgres "$DIR"
  RUNAS=(runuser -u postgres --)
fi
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
"${RUNAS[@]}" "$PGBIN/initdb" -D "$DIR/data" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
"${RUNAS[@]}" "$PGBIN/pg_ctl" -D "$DIR/data" -l "$DIR/log" -w -o "-p $PORT -k $DIR -c listen_addresses=127.0.0.1" start >/dev/null
trap '"${RUNAS[@]}" "$PGBIN/pg_ctl" -D "$DIR/data" -m fast stop >/dev/null; rm -rf "$DIR"' EXIT
"$PGBIN/psql" -q -h "$DIR" -p "$PORT" -U postgres -c "CREATE ROLE backend LOGIN PASSWORD 'backend'" -c "CREATE DATABASE backend_test OWNER backend"
export BACKEND_PG_URL="jdbc:postgresql://127.0.0.1:$PORT/backend_test" BACKEND_PG_USER=backend BACKEND_PG_PASSWORD=backend
mvn -B verify "$@"
