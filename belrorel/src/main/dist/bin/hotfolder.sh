#!/bin/sh
# Starts, stops or restarts the hot folder service (com.belrorel.hotfolder.HotFolder).
#
#   bin/hotfolder.sh start|stop|restart
#
# The service runs in the folder above bin/ (its home), which holds conf/context.properties and
# where the service writes its pid file, its cache and its logs (logs/). The class path is
# HOTFOLDER_CP, by default the home's classes/ and lib/*.

HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
cd "$HOME_DIR" || exit 1
CP=${HOTFOLDER_CP:-"$HOME_DIR/classes:$HOME_DIR/lib/*"}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java

case "$1" in
start|restart)
	mkdir -p logs
	nohup "$JAVA" -cp "$CP" com.belrorel.hotfolder.HotFolder "$1" >>logs/hotfolder.out 2>&1 </dev/null &
	;;
stop)
	# The service ends once it sees its pid file deleted: wait for it, or a start that follows
	# at once writes a new pid file before it looks, and both keep running
	PID=$(cat pid 2>/dev/null)
	"$JAVA" -cp "$CP" com.belrorel.hotfolder.HotFolder stop
	while [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; do sleep 1; done
	;;
*)
	echo "Usage: $0 start|stop|restart" >&2
	exit 1
	;;
esac
