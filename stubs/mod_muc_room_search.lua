-- Room list for chatxmpp's room chooser (prosody's own MUC does not answer jabber:iq:search).
-- Loaded on the MUC component: an IQ get of jabber:iq:search gets a data-form result with one
-- item per room, fields "name" (the room's node) and "num_users" (its occupants now).
local st = require "util.stanza";
local jid_node = require "util.jid".node;
local mod_muc = module:depends("muc");

module:hook("iq-get/host/jabber:iq:search:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local form = st.reply(stanza):tag("query", { xmlns = "jabber:iq:search" })
		:tag("x", { xmlns = "jabber:x:data", type = "result" });
	for room in mod_muc.all_rooms() do
		local users = 0;
		for _ in room:each_occupant() do users = users + 1; end
		form:tag("item")
			:tag("field", { var = "name" }):text_tag("value", jid_node(room.jid)):up()
			:tag("field", { var = "num_users" }):text_tag("value", tostring(users)):up()
			:up();
	end
	origin.send(form);
	return true;
end);
