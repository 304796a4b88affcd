#!/bin/bash
# Starts the back end: PostgreSQL (set up when missing, with a role "parse" owning the database
# "parse") and the Parse server of config.json on 127.0.0.1:1337/parse; waits until it answers.
set -e
cd "$(dirname "$0")"
command -v pg_createcluster >/dev/null || { apt-get update -qq && apt-get install -y -qq postgresql curl; }
v=$(ls /usr/lib/postgresql | sort -n | tail -1)
[ -d /etc/postgresql/$v/main ] || pg_createcluster $v main
pg_ctlcluster $v main start 2>/dev/null || true
until pg_isready -q -h 127.0.0.1; do sleep 1; done
su postgres -c "createuser parse" 2>/dev/null || true
echo "ALTER ROLE parse PASSWORD :'pw'" | su postgres -c "psql -q -v pw=parse"
su postgres -c "createdb -O parse parse" 2>/dev/null || true
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then
  nohup node_modules/.bin/parse-server config.json > parse.log 2>&1 &
  until curl -sf http://127.0.0.1:1337/parse/health >/dev/null; do sleep 1; done
fi
echo "Parse server at http://localhost:1337/parse"
