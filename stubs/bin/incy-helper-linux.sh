#!/bin/bash
# Stand-in for the privileged Linux helper: starts and stops the core detached and only records
# routes, DNS, kill switch and standalone state in /var/tmp/incy-xray/helper-state (changes nothing).
WORK=/var/tmp/incy-xray
STATE=$WORK/helper-state

fail() { echo "incy-helper: $*" >&2; exit 1; }
need() { [ "$1" -ge "$2" ] || fail "$3: expected at least $2 arguments"; }

# Alive and not a zombie.
alive() { [ -r "/proc/$1/stat" ] && [ "$(sed 's/.*) \(.\).*/\1/' "/proc/$1/stat")" != Z ]; }

# Drop the state lines whose first word is one of the arguments; remove the file once empty.
state_del() {
    [ -f "$STATE" ] || return 0
    awk -v keys=" $* " 'index(keys, " " $1 " ") == 0' "$STATE" > "$STATE.tmp" && mv "$STATE.tmp" "$STATE"
    [ -s "$STATE" ] || rm -f "$STATE"
}

# Replace the line keyed by $1 with the arguments joined by spaces.
state_set() {
    case "$*" in *$'\n'*) fail "$1: newline in argument" ;; esac
    state_del "$1"
    echo "$*" >> "$STATE"
}

# Stop the core whose pid is in the file $1, or in $1/pid for a work dir (TERM, then KILL after ~5 s),
# and remove the file.
stop_core() {
    local pid
    [ -d "$1" ] && set -- "$1/pid"
    [ -f "$1" ] || return 0
    pid=$(tr -dc 0-9 < "$1")
    if [ -n "$pid" ] && alive "$pid" && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q ' run -c '; then
        kill -TERM "$pid"
        for _ in $(seq 50); do alive "$pid" || break; sleep 0.1; done
        alive "$pid" && { kill -KILL -- "-$pid" 2>/dev/null || kill -KILL "$pid"; }
    fi
    rm -f "$1"
}

# start_core BIN CONFIG PIDFILE LOG ASSETDIR: run the core detached, its pid in $pid; fail with its log
# if it dies within ~1 s.
start_core() {
    [ -x "$1" ] || fail "core $1 is not executable"
    stop_core "$3"
    : > "$4" || fail "cannot write $4"
    XRAY_LOCATION_ASSET="$5" setsid nohup "$1" run -c "$2" < /dev/null >> "$4" 2>&1 &
    pid=$!
    echo "$pid" > "$3"
    sleep 1
    alive "$pid" || { rm -f "$3"; cat "$4" >&2; exit 1; }
}

mkdir -p "$WORK" && [ ! -L "$WORK" ] || fail "cannot use $WORK"
cmd=$1
shift
case "$cmd" in
start-xray)
    need $# 3 "$cmd"
    start_core "$2" "$1/config.json" "$1/pid" "$1/xray.log" "$3"
    ;;
start-xray-tun)
    need $# 5 "$cmd"
    tun=$6
    if [ -z "$tun" ]; then
        tun=$(python3 -c 'import json, sys
print(next(i["settings"]["name"] for i in json.load(open(sys.argv[1]))["inbounds"] if i.get("protocol") == "tun"))' "$2" 2>/dev/null) \
            || fail "no tun inbound with settings.name in $2"
    fi
    start_core "$1" "$2" "$3" "$4" "$5"
    for _ in $(seq 100); do
        [ -e "/sys/class/net/$tun" ] && { echo "$tun"; exit 0; }
        alive "$pid" || { rm -f "$3"; cat "$4" >&2; exit 1; }
        sleep 0.1
    done
    stop_core "$3"
    fail "tun $tun did not appear"
    ;;
stop-xray-tun)
    need $# 1 "$cmd"
    stop_core "$1"
    ;;
teardown)
    need $# 4 "$cmd"
    stop_core "$4"
    state_del routes dns
    ;;
setup-routes-dns)
    need $# 3 "$cmd"
    state_set routes "$1" "$2" "$3"
    shift 3
    if [ $# -gt 0 ]; then state_set dns "$@"; else state_del dns; fi
    ;;
killswitch-on)
    need $# 3 "$cmd"
    state_set killswitch "$@"
    ;;
killswitch-off)
    state_del killswitch
    ;;
standalone-up)
    need $# 3 "$cmd"
    [ -f "$1" ] && [ -r "$1" ] || fail "config $1 is not a readable file"
    state_set standalone "$1" "$2" "$3"
    echo "standalone $1 $2 $3" > "$WORK/standalone.pid"
    echo "$WORK/standalone.pid"
    ;;
standalone-apply)
    need $# 4 "$cmd"
    state_set standalone-apply "$@"
    ;;
standalone-down)
    need $# 1 "$cmd"
    state_del standalone standalone-apply
    rm -f "$WORK/standalone.pid"
    ;;
*)
    echo "incy-helper: unknown subcommand '$cmd'" >&2
    exit 2
    ;;
esac
