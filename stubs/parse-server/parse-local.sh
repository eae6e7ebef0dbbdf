#!/usr/bin/env bash
# A local Parse Server standing in for the app's hosted Parse backend, for runs and tests:
# parse-server (npm, pinned in package.json/package-lock.json) on Debian's PostgreSQL, both on
# 127.0.0.1 only. The app's strings (parse_app_id "lighting-test", client_key "test-client-key",
# server URL http://127.0.0.1:1337/parse/) point at it.
#
#   parse-local.sh start    install what is missing (apt: postgresql, curl; npm ci), start
#                           PostgreSQL and parse-server in the background, wait for /parse/health
#                           and for the Product catalogue that the cloud code seeds
#   parse-local.sh stop     stop parse-server (by its PID file) and the PostgreSQL cluster
#   parse-local.sh status   print what runs
#   parse-local.sh reset    drop and recreate the database and the stored files (restarts a running
#                           server, which seeds the catalogue again)
#
# Runs as root (as CI does). The folder holds server.js (the node host: Parse Server at /parse and
# the Facebook/WeChat sign-in stand-ins at /facebook and /wechat, signin-standin.js), config.js
# (server options), cloud/main.js (cloud code), auth/ (local facebook/wechat sign-in adapters),
# email-standin.js (mail goes to .run/mail.log) and .run/ (PID, logs, files, sign-in accounts;
# not committed).
# Knobs: PARSE_PORT, PARSE_APP_ID, PARSE_CLIENT_KEY, PARSE_MASTER_KEY, PARSE_DB_NAME/USER/PASS,
# PARSE_PG_PORT, PARSE_RUN_DIR, PARSE_LOG_LEVEL, PARSE_START_TIMEOUT (s); config.js reads the same.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PARSE_RUN_DIR="${PARSE_RUN_DIR:-$HERE/.run}"
export PARSE_PORT="${PARSE_PORT:-1337}"
export PARSE_APP_ID="${PARSE_APP_ID:-lighting-test}"
export PARSE_CLIENT_KEY="${PARSE_CLIENT_KEY:-test-client-key}"
export PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-test-master-key}"
export PARSE_DB_NAME="${PARSE_DB_NAME:-parse}"
export PARSE_DB_USER="${PARSE_DB_USER:-parse}"
export PARSE_DB_PASS="${PARSE_DB_PASS:-parse}"
export PARSE_PG_PORT="${PARSE_PG_PORT:-5432}"
RUN_DIR="$PARSE_RUN_DIR"
BASE_URL="http://127.0.0.1:$PARSE_PORT/parse"
HEALTH_URL="$BASE_URL/health"
PIDFILE="$RUN_DIR/parse-server.pid"
LOG="$RUN_DIR/parse-server.log"
CATALOGUE_SIZE=13 # Product rows seeded by cloud/main.js

T0_MS=$(date +%s%3N)
log() { printf '[parse-local %6.1fs] %s\n' "$(( $(date +%s%3N) - T0_MS ))e-3" "$*" >&2; }
die() { log "ERROR: $*"; exit 1; }

pg_version() { ls /usr/lib/postgresql 2>/dev/null | sort -V | tail -n1; }

apt_install() {
  log "installing $* from Debian"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "$@" >/dev/null
  log "installed $*"
}

install_missing() {
  local pkgs=()
  if [ -z "$(pg_version)" ] || ! command -v pg_ctlcluster >/dev/null; then pkgs+=(postgresql); fi
  command -v curl >/dev/null || pkgs+=(curl)
  [ "${#pkgs[@]}" -eq 0 ] || apt_install "${pkgs[@]}"

  command -v node >/dev/null || die "node is missing (parse-server 9.10.0 wants Node 20.19+, 22.13+ or 24.11+)"
  # parse-server 9.10.0 declares node ">=20.19.0 <21 || >=22.13.0 <23 || >=24.11.0 <25".
  node -e 'const [a, b] = process.versions.node.split(".").map(Number);
    process.exit((a === 20 && b >= 19) || (a === 22 && b >= 13) || (a === 24 && b >= 11) ? 0 : 1)' \
    || log "WARNING: Node $(node --version) is outside parse-server 9.10.0's engines"
  if [ ! -x "$HERE/node_modules/.bin/parse-server" ]; then
    log "installing parse-server from npm (npm ci)"
    (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
    log "parse-server installed"
  fi
}

start_postgres() {
  local v; v="$(pg_version)"
  [ -n "$v" ] || die "PostgreSQL is not installed"
  # The Debian package creates the 'main' cluster on install; create it if it is missing.
  if ! pg_lsclusters -h | awk -v v="$v" '$1==v && $2=="main" {f=1} END {exit !f}'; then
    pg_createcluster "$v" main -p "$PARSE_PG_PORT" >/dev/null
  fi
  mkdir -p "/etc/postgresql/$v/main/conf.d"
  # Loopback only (the default 'localhost' also binds ::1).
  printf "listen_addresses = '127.0.0.1'\nport = %s\n" "$PARSE_PG_PORT" > "/etc/postgresql/$v/main/conf.d/parse-local.conf"
  if ! pg_ctlcluster "$v" main status >/dev/null 2>&1; then
    log "starting PostgreSQL $v"
    pg_ctlcluster --skip-systemctl-redirect "$v" main start
  fi
  # Role and database, made once (idempotent).
  runuser -u postgres -- psql -p "$PARSE_PG_PORT" -v ON_ERROR_STOP=1 -q -c \
    "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$PARSE_DB_USER') THEN
       CREATE ROLE \"$PARSE_DB_USER\" LOGIN PASSWORD '$PARSE_DB_PASS'; END IF; END \$\$;"
  if ! runuser -u postgres -- psql -p "$PARSE_PG_PORT" -tAc "SELECT 1 FROM pg_database WHERE datname = '$PARSE_DB_NAME'" | grep -q 1; then
    runuser -u postgres -- createdb -p "$PARSE_PG_PORT" -O "$PARSE_DB_USER" "$PARSE_DB_NAME"
  fi
  log "PostgreSQL ready, database '$PARSE_DB_NAME'"
}

healthy() { curl -sf -o /dev/null --max-time 2 "$HEALTH_URL"; }

# Number of catalogue rows (the cloud code seeds them right after the server starts).
catalogue_count() {
  curl -s --max-time 2 -G "$BASE_URL/classes/Product" \
    -H "X-Parse-Application-Id: $PARSE_APP_ID" -H "X-Parse-Client-Key: $PARSE_CLIENT_KEY" \
    --data-urlencode 'where={"acronym":{"$in":["SWT","SKT","LCK","LVT","DMB","DMD","CLW","CLD","RGB","RGD","TND","TNL","MOT"]}}' \
    --data-urlencode count=1 --data-urlencode limit=0 \
    | sed -n 's/.*"count":\([0-9]*\).*/\1/p'
}

# The end of the server log, without parse-server's ~30 start-up DeprecationWarning lines.
log_tail() { grep -v DeprecationWarning "$LOG" | tail -n 40 >&2 || true; }

running_pid() {
  [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && cat "$PIDFILE"
}

start_parse_server() {
  if running_pid >/dev/null; then
    log "parse-server already running (PID $(cat "$PIDFILE"))"
  else
    if healthy; then die "something else already answers on $HEALTH_URL"; fi
    mkdir -p "$RUN_DIR"
    log "starting parse-server on 127.0.0.1:$PARSE_PORT"
    # Started in .run/: parse-server makes ./logs and the files adapter ./files in its working
    # directory. cd first, then one simple command in the background, so that $! is node's own
    # PID (setsid and nohup exec).
    (
      cd "$RUN_DIR"
      setsid nohup node "$HERE/server.js" >>"$LOG" 2>&1 < /dev/null &
      echo $! > "$PIDFILE"
    )
  fi
  local n="" deadline=$(( SECONDS + ${PARSE_START_TIMEOUT:-60} ))
  while [ "$SECONDS" -lt "$deadline" ]; do
    if healthy; then
      n="$(catalogue_count || true)"
      if [ "${n:-0}" -ge "$CATALOGUE_SIZE" ]; then
        log "parse-server is healthy: $HEALTH_URL (PID $(cat "$PIDFILE")), catalogue: $n products"
        return 0
      fi
    fi
    running_pid >/dev/null || { log_tail; die "parse-server exited during start"; }
    sleep 0.1
  done
  log_tail
  die "parse-server not ready after ${PARSE_START_TIMEOUT:-60} s (catalogue: ${n:-?} of $CATALOGUE_SIZE products)"
}

stop_parse_server() {
  local pid
  if pid="$(running_pid)"; then
    log "stopping parse-server (PID $pid)"
    kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
  fi
  rm -f "$PIDFILE"
}

stop_all() {
  stop_parse_server
  local v; v="$(pg_version)"
  if [ -n "$v" ] && pg_ctlcluster "$v" main status >/dev/null 2>&1; then
    log "stopping PostgreSQL $v"
    pg_ctlcluster --skip-systemctl-redirect "$v" main stop -m fast
  fi
}

reset_db() {
  local was_running=""
  if running_pid >/dev/null; then was_running=1; stop_parse_server; fi
  start_postgres
  runuser -u postgres -- dropdb -p "$PARSE_PG_PORT" --if-exists --force "$PARSE_DB_NAME"
  runuser -u postgres -- createdb -p "$PARSE_PG_PORT" -O "$PARSE_DB_USER" "$PARSE_DB_NAME"
  rm -rf "$RUN_DIR/files"
  log "database '$PARSE_DB_NAME' and stored files wiped"
  # A running server caches the schema: start it again on the empty database (it seeds again).
  if [ -n "$was_running" ]; then start_parse_server; fi
}

case "${1:-}" in
  start)
    [ "$(id -u)" = 0 ] || die "run as root"
    install_missing
    start_postgres
    start_parse_server
    ;;
  stop) stop_all ;;
  status)
    v="$(pg_version)"
    if [ -n "$v" ] && pg_ctlcluster "$v" main status >/dev/null 2>&1; then echo "postgresql $v: running"; else echo "postgresql: stopped"; fi
    if pid="$(running_pid)"; then echo "parse-server: PID $pid, $(curl -s --max-time 2 "$HEALTH_URL" || echo unhealthy)"; else echo "parse-server: stopped"; fi
    ;;
  reset)
    [ "$(id -u)" = 0 ] || die "run as root"
    reset_db
    ;;
  *) echo "usage: $0 start|stop|status|reset" >&2; exit 2 ;;
esac
