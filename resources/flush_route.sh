#!/bin/sh
# Deletes the routes that go through a tunnel interface (utun*, tun*) left by a VPN connection.
if [ "$(uname)" = "Darwin" ]; then
    netstat -rn -f inet | awk '{for (i = 2; i <= NF; i++) if ($i ~ /^u?tun[0-9]+$/) {print $1; break}}' |
    while read -r dest; do
        route -n delete "$dest" >/dev/null 2>&1
    done
else
    ip route show 2>/dev/null | grep -E ' dev u?tun[0-9]+' | while read -r dest rest; do
        dev=${rest#*dev }
        ip route del "$dest" dev "${dev%% *}"
    done
fi
exit 0
