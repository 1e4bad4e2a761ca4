#!/usr/bin/env bash
# Servers that stand in for a SIP provider (kamailio) and a STUN server (stund) in runs and tests, on loopback.
# Usage: servers.sh start|stop. Pids, logs and the TLS certificate go to $FVC_SERVERS_DIR (default /tmp/fvc-servers).
set -u
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${FVC_SERVERS_DIR:-/tmp/fvc-servers}"
KPID="$DIR/kamailio.pid"
SPID="$DIR/stund.pid"

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

dead() { ! kill -0 "$1" 2>/dev/null; }

tcp_up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# UDP socket bound on 127.0.0.x:port (hex in /proc/net/udp)
udp_up() { grep -q "$(printf '%02X00007F:%04X' "$1" "$2")" /proc/net/udp; }

wait_for() {
	for _ in $(seq 50); do "$@" && return 0; sleep 0.2; done
	return 1
}

start() {
	mkdir -p "$DIR/run"
	if ! alive "$KPID"; then
		if [ ! -f "$DIR/cert.pem" ]; then
			openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 365 -subj /CN=127.0.0.1 \
				-addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
				-keyout "$DIR/key.pem" -out "$DIR/cert.pem" >"$DIR/openssl.log" 2>&1 || { echo "openssl failed" >&2; return 1; }
		fi
		kamailio -DD -E -f "$HERE/kamailio/kamailio.cfg" -Y "$DIR/run" \
			-A "TLS_CERT=\"$DIR/cert.pem\"" -A "TLS_KEY=\"$DIR/key.pem\"" </dev/null >"$DIR/kamailio.log" 2>&1 &
		echo $! >"$KPID"
	fi
	if ! alive "$SPID"; then
		stund -h 127.0.0.1 -a 127.0.0.2 </dev/null >"$DIR/stund.log" 2>&1 &
		echo $! >"$SPID"
	fi
	for c in "tcp_up 5060" "tcp_up 5061" "tcp_up 5070" "tcp_up 5071" "udp_up 1 5060" "udp_up 1 5070" \
		"udp_up 1 3478" "udp_up 1 3479" "udp_up 2 3478" "udp_up 2 3479"; do
		wait_for $c || { echo "not up: $c, see $DIR/*.log" >&2; stop; return 1; }
	done
	alive "$KPID" && alive "$SPID" || { echo "a server died, see $DIR/*.log" >&2; stop; return 1; }
	echo "servers up: kamailio 127.0.0.1 udp/tcp 5060,5070 tls 5061,5071; stund 127.0.0.1/127.0.0.2 3478,3479"
}

stop() {
	for f in "$KPID" "$SPID"; do
		if alive "$f"; then
			kill "$(cat "$f")"
			wait_for dead "$(cat "$f")" || kill -9 "$(cat "$f")" 2>/dev/null
		fi
		rm -f "$f"
	done
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
