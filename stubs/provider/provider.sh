#!/usr/bin/env bash
# Stand-in for the SIP provider sip.provider.example, on loopback only:
#   kamailio (kamailio.cfg) as registrar and proxy on 127.0.0.1:5060 (UDP),
#   sipp (callee.xml) as the number 222 on 127.0.0.1:5070.
# provider.sh start | stop | call USER (one call from a sipp caller, caller.xml, to USER).
# Working files (pids, logs) go to $PROVIDER_DIR, a temporary folder by default.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=${PROVIDER_DIR:-${TMPDIR:-/tmp}/sip-provider}
mkdir -p "$work"
case "${1:-}" in
start)
	"$0" stop
	rm -f "$work"/*.log
	kamailio -f "$here/kamailio.cfg" -DD -E -Y "$work" -A "DBURL=\"text://$here/db\"" \
		-A 'CALLEE="sip:127.0.0.1:5070"' >"$work/kamailio.log" 2>&1 &
	echo $! >"$work/kamailio.pid"
	sipp -sf "$here/callee.xml" -i 127.0.0.1 -p 5070 -mp 6000 -nostdin \
		-trace_msg -message_file "$work/callee-messages.log" \
		>"$work/callee.log" 2>&1 &
	echo $! >"$work/callee.pid"
	sleep 1
	kill -0 "$(cat "$work/kamailio.pid")" && kill -0 "$(cat "$work/callee.pid")" \
		|| { cat "$work"/*.log >&2; exit 1; }
	;;
stop)
	for p in "$work"/*.pid; do
		[ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true
		rm -f "$p"
	done
	;;
call)
	exec sipp -sf "$here/caller.xml" 127.0.0.1:5060 -s "$2" -i 127.0.0.1 -p 5071 -mp 6100 \
		-m 1 -nostdin -timeout 60s >"$work/caller.log" 2>&1
	;;
*)
	echo "usage: $0 start|stop|call USER" >&2
	exit 2
	;;
esac
