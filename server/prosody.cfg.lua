-- The local XMPP server for chatxmpp: 127.0.0.1:5222, host "localhost", rooms on
-- "conference.localhost". No TLS, so that PLAIN login works on loopback. server/start.sh lays
-- out /tmp/chatxmpp-prosody and starts prosody with this file.
pidfile = "/tmp/chatxmpp-prosody/prosody.pid"
data_path = "/tmp/chatxmpp-prosody/data"
plugin_paths = { "/tmp/chatxmpp-prosody/plugins" }
certificates = "/etc/prosody/certs"
log = { info = "/tmp/chatxmpp-prosody/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "version"; "ping"; "posix"; "register";
}
modules_disabled = { "tls"; "s2s"; "offline" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost "localhost"

Component "conference.localhost" "muc"
	modules_enabled = { "muc_room_search" }
	restrict_room_creation = false
	muc_room_locking = false
