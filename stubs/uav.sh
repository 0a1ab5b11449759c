#!/usr/bin/env bash
# Stand-in for the UAV's radio, the far end of the console's serial link (a device these machines
# lack). With socat it makes a pseudo-terminal at PATH (default /tmp/havi-uav) and plays the
# vehicle on it: one telemetry line a second, and "ACK <command>" for each command line it reads.
# Usage: stubs/uav.sh [PATH]
export LC_ALL=C
if [ "$1" = --vehicle ]; then
    n=0
    while true; do
        n=$((n + 1))
        echo "12345,$n,$(date '+%d/%m/%Y %H/%M/%S'),$((101325 - 12 * n)).0,$n.0,1.0,21.75,8.12,39.925533,32.866287,$((1000 + n)).0,2,1.5,-0.25,180.0,3,OK"
        sleep 1
    done &
    while read -r cmd; do
        echo "ACK $cmd"
    done
    kill $!
    exit
fi
exec socat pty,raw,echo=0,wait-slave,link="${1:-/tmp/havi-uav}" EXEC:"$0 --vehicle"
