#!/usr/bin/env bash
# A local MQTT broker standing in for the app's hosted broker, for runs and tests: Debian's
# mosquitto on 127.0.0.1:1883 only, anonymous clients allowed, no persistence. The app's string
# mqtt_server_uri (tcp://127.0.0.1:1883) points at it; the tests' stand-in gateway connects to it too.
#
#   mqtt-local.sh start    install mosquitto if missing (apt), start it in the background, wait
#                          until the port accepts connections
#   mqtt-local.sh stop     stop it (by its PID file)
#   mqtt-local.sh status   print whether it runs
#
# Runs as root (as CI does); mosquitto then drops to its own user. The config, PID file and log
# live in .run/ next to this script (not committed). Knobs: MQTT_PORT, MQTT_RUN_DIR,
# MQTT_START_TIMEOUT (s).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${MQTT_RUN_DIR:-$HERE/.run}"
PORT="${MQTT_PORT:-1883}"
CONF="$RUN_DIR/mosquitto.conf"
PIDFILE="$RUN_DIR/mosquitto.pid"
LOG="$RUN_DIR/mosquitto.log"

log() { printf '[mqtt-local] %s\n' "$*" >&2; }
die() { log "ERROR: $*"; exit 1; }

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

running_pid() {
  [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && cat "$PIDFILE"
}

install_missing() {
  if ! command -v mosquitto >/dev/null && [ ! -x /usr/sbin/mosquitto ]; then
    log "installing mosquitto from Debian"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    # apt does not start the service here (no init system); this script does.
    apt-get install -y -qq --no-install-recommends mosquitto >/dev/null
  fi
}

start() {
  if running_pid >/dev/null; then
    log "mosquitto already running (PID $(cat "$PIDFILE"))"
  else
    if port_open; then die "something else already listens on 127.0.0.1:$PORT"; fi
    mkdir -p "$RUN_DIR"
    cat > "$CONF" <<CONF
listener $PORT 127.0.0.1
allow_anonymous true
persistence false
log_dest stdout
CONF
    # mosquitto drops to its own user after start, so it writes no PID file itself here: $! is
    # its PID (one simple command in the background).
    (
      cd "$RUN_DIR"
      setsid nohup "$(command -v mosquitto || echo /usr/sbin/mosquitto)" -c "$CONF" >>"$LOG" 2>&1 < /dev/null &
      echo $! > "$PIDFILE"
    )
  fi
  local deadline=$(( SECONDS + ${MQTT_START_TIMEOUT:-20} ))
  while [ "$SECONDS" -lt "$deadline" ]; do
    if port_open; then log "mosquitto listens on 127.0.0.1:$PORT (PID $(cat "$PIDFILE"))"; return 0; fi
    running_pid >/dev/null || { tail -n 20 "$LOG" >&2 || true; die "mosquitto exited during start"; }
    sleep 0.1
  done
  tail -n 20 "$LOG" >&2 || true
  die "mosquitto not listening after ${MQTT_START_TIMEOUT:-20} s"
}

stop() {
  local pid
  if pid="$(running_pid)"; then
    log "stopping mosquitto (PID $pid)"
    kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
  fi
  rm -f "$PIDFILE"
}

case "${1:-}" in
  start)
    [ "$(id -u)" = 0 ] || die "run as root"
    install_missing
    start
    ;;
  stop) stop ;;
  status)
    if pid="$(running_pid)"; then echo "mosquitto: PID $pid on 127.0.0.1:$PORT"; else echo "mosquitto: stopped"; fi
    ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
