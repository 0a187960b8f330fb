#!/usr/bin/env bash
# Starts the local XMPP server (Debian's prosody) with server/prosody.cfg.lua, as the prosody
# user, and makes the test accounts. Run as root from anywhere; prosody must be installed.
set -e
cd "$(dirname "$0")/.."
d=/tmp/chatxmpp-prosody
if [ -f $d/prosody.pid ] && kill -0 "$(cat $d/prosody.pid)" 2>/dev/null; then
  echo "prosody already runs"; exit 0
fi
# Debian's own prosody service, if the package started it, would hold the port.
invoke-rc.d prosody stop >/dev/null 2>&1 || true
mkdir -p $d/data $d/plugins
cp server/prosody.cfg.lua $d/
cp stubs/mod_muc_room_search.lua $d/plugins/
chown -R prosody:prosody $d
for u in alice bob carol; do
  runuser -u prosody -- prosodyctl --config $d/prosody.cfg.lua register $u localhost "${u}pw" || true
done
runuser -u prosody -- prosody --config $d/prosody.cfg.lua >$d/console.log 2>&1 &
for i in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo "prosody listens on 127.0.0.1:5222"; exit 0; }
  sleep 0.2
done
cat $d/console.log $d/prosody.log >&2; exit 1
