#!/bin/sh
# Writes this server's own ID, its host name, into $HOME/var/conf/serverid.cfg.
# Run with only HOME set, when serverid.cfg is missing.
PATH=/usr/bin:/bin
mkdir -p "$HOME/var/conf"
echo "SELF_SERVER_ID=$(uname -n)" > "$HOME/var/conf/serverid.cfg"
