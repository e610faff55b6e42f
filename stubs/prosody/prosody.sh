#!/usr/bin/env bash
# Debian's prosody as the app's chat server: prosody.sh start | stop | restart | status
#
# start: makes the certificate for localhost if missing, then starts prosody in the background
# with prosody.cfg.lua (VirtualHost localhost, c2s on 127.0.0.1/::1 port 5222, TLS required) and
# mod_chat_relay.lua, and waits until 5222 accepts. Does nothing more when ours already runs
# with the current certificate, config and module.
#
# Files (the repo's target/, never committed):
#   target/server/keystore.p12    the key and certificate (PKCS12, alias localhost, password
#                                 localhost), CN=localhost, SAN dns:localhost, ip:127.0.0.1; shared
#                                 with the HTTPS server replacement. The pom makes the same files
#                                 when target/server/truststore.p12 is missing; whichever runs
#                                 first makes them and the other keeps them.
#   target/server/localhost.crt   the certificate (PEM)
#   target/server/truststore.p12  a trust store holding only that certificate (PKCS12, password
#                                 localhost), for the app's JVM:
#                                 -Djavax.net.ssl.trustStore=target/server/truststore.p12
#                                 -Djavax.net.ssl.trustStorePassword=localhost
#                                 -Djavax.net.ssl.trustStoreType=PKCS12
#   target/prosody/               prosody's run folder: certs/ (PEM pair read from keystore.p12),
#                                 data/, prosody.pid, prosody.log, prosody.err
# SERVER_CERTS and PROSODY_RUN move these two folders.
set -euo pipefail
shopt -s inherit_errexit

here="$(cd "$(dirname "$0")" && pwd)"
repo="$(cd "$here/../.." && pwd)"
cfg="$here/prosody.cfg.lua"
srv="${SERVER_CERTS:-$repo/target/server}"
export PROSODY_STUBS="$here"
export PROSODY_RUN="${PROSODY_RUN:-$repo/target/prosody}"
run="$PROSODY_RUN"
port=5222
pass=localhost

say() { echo "prosody.sh: $*" >&2; }

accepts() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }

# Pid of our prosody (one started with this config), or nothing.
our_pid() {
  local pid
  if [ -f "$run/prosody.pid" ]; then
    pid="$(cat "$run/prosody.pid" 2>/dev/null || true)"
    if [ -n "$pid" ] && { tr '\0' ' ' < "/proc/$pid/cmdline"; } 2>/dev/null | grep -qF -- "--config $cfg"; then
      echo "$pid"; return
    fi
  fi
  # The pid file is gone (target/ cleaned while it ran): find the process started with this config.
  local bin
  bin="$(command -v prosody || echo /usr/bin/prosody)"
  for f in /proc/[0-9]*/cmdline; do
    if { tr '\0' ' ' < "$f"; } 2>/dev/null | grep -qF -- "$bin -D --config $cfg "; then
      pid="${f#/proc/}"; echo "${pid%/cmdline}"; return
    fi
  done
}

wait_gone() {
  local pid="$1" i
  for i in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || return 0; sleep 0.1; done
  return 1
}

# A prosody that this script started from another clone of the repo serves that clone's
# certificate: stop it.
stop_other_clone_prosody() {
  local bin f pid
  bin="$(command -v prosody || echo /usr/bin/prosody)"
  for f in /proc/[0-9]*/cmdline; do
    if { tr '\0' ' ' < "$f"; } 2>/dev/null | grep -qE -- "^[^ ]*lua[^ ]* $bin -D --config /[^ ]*/stubs/prosody/prosody\.cfg\.lua $"; then
      pid="${f#/proc/}"; pid="${pid%/cmdline}"
      say "stopping the prosody of another clone (pid $pid): $({ tr '\0' ' ' < "$f"; } 2>/dev/null)"
      kill -TERM "$pid" 2>/dev/null || true; wait_gone "$pid" || kill -KILL "$pid" 2>/dev/null || true
    fi
  done
}

# Debian's own prosody service (/etc/prosody, port 5222) would take our port: stop it.
stop_system_prosody() {
  if command -v systemctl >/dev/null && systemctl is-active --quiet prosody 2>/dev/null; then
    say "stopping and disabling the system's prosody service (it holds port $port)"
    systemctl stop prosody; systemctl disable prosody 2>/dev/null || true
    return
  fi
  local pid
  pid="$(cat /run/prosody/prosody.pid 2>/dev/null || true)"
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
    say "stopping the system's prosody (pid $pid, /etc/prosody) that holds port $port"
    kill -TERM "$pid"; wait_gone "$pid" || kill -KILL "$pid"
  fi
}

# target/server/{keystore.p12,localhost.crt,truststore.p12}, as the pom makes them.
ensure_certificate() {
  if [ -f "$srv/truststore.p12" ] && [ -f "$srv/keystore.p12" ]; then return; fi
  say "making a self-signed certificate for localhost in $srv"
  rm -rf "$srv"; mkdir -p "$srv"
  (cd "$srv"
   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
     -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore keystore.p12 -storepass "$pass" >/dev/null 2>&1
   keytool -exportcert -rfc -alias localhost -keystore keystore.p12 -storepass "$pass" -file localhost.crt >/dev/null 2>&1
   keytool -importcert -noprompt -alias localhost -file localhost.crt -storetype PKCS12 \
     -keystore truststore.p12 -storepass "$pass" >/dev/null 2>&1)
}

# The PEM pair prosody reads, from keystore.p12. Prints "changed" when it differs from before.
export_pem() {
  mkdir -p "$run/certs" "$run/data"
  local tmp="$run/certs/.new"
  openssl pkcs12 -in "$srv/keystore.p12" -passin "pass:$pass" -nokeys -clcerts 2>/dev/null \
    | openssl x509 -out "$tmp.crt"
  openssl pkcs12 -in "$srv/keystore.p12" -passin "pass:$pass" -nocerts -nodes 2>/dev/null \
    | openssl pkey -out "$tmp.key"
  chmod 600 "$tmp.key"
  if cmp -s "$tmp.crt" "$run/certs/localhost.crt" && cmp -s "$tmp.key" "$run/certs/localhost.key"; then
    rm -f "$tmp.crt" "$tmp.key"
  else
    mv -f "$tmp.crt" "$run/certs/localhost.crt"; mv -f "$tmp.key" "$run/certs/localhost.key"
    echo changed
  fi
}

start() {
  command -v prosody >/dev/null || { say "prosody is not installed (apt-get install -y prosody)"; exit 1; }
  ensure_certificate
  local changed pid i
  changed="$(export_pem)"
  pid="$(our_pid)"
  if [ -n "$pid" ] && [ -n "$changed" ]; then
    say "the certificate changed: restarting prosody"
    stop
    pid=""
  fi
  if [ -n "$pid" ] && { [ "$cfg" -nt "$run/prosody.pid" ] || [ "$here/mod_chat_relay.lua" -nt "$run/prosody.pid" ]; }; then
    say "the config or its module changed: restarting prosody"
    stop
    pid=""
  fi
  if [ -z "$pid" ]; then
    if accepts; then stop_other_clone_prosody; stop_system_prosody; fi
    for i in $(seq 1 50); do accepts || break; sleep 0.1; done
    if accepts; then
      say "port $port is taken by a server that is not ours; stop it first"; exit 1
    fi
    rm -f "$run/prosody.pid"
    prosody -D --config "$cfg" >"$run/prosody.out" 2>&1 || { cat "$run/prosody.out" >&2; exit 1; }
  fi
  for i in $(seq 1 300); do
    if accepts; then say "prosody runs (pid $(our_pid)), port $port"; return; fi
    sleep 0.1
  done
  say "prosody did not open port $port; its log:"
  tail -n 30 "$run/prosody.out" "$run/prosody.err" "$run/prosody.log" >&2 2>/dev/null || true
  exit 1
}

stop() {
  local pid
  pid="$(our_pid)"
  if [ -z "$pid" ]; then say "prosody is not running"; return; fi
  kill -TERM "$pid"
  wait_gone "$pid" || { say "prosody (pid $pid) did not stop in 10 s: killing it"; kill -KILL "$pid"; }
  rm -f "$run/prosody.pid"
  say "prosody stopped"
}

status() {
  local pid
  pid="$(our_pid)"
  if [ -n "$pid" ] && accepts; then say "prosody runs (pid $pid), port $port"; else say "prosody is not running"; return 3; fi
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  restart) stop; start ;;
  status) status ;;
  *) echo "usage: $0 start|stop|restart|status" >&2; exit 2 ;;
esac
