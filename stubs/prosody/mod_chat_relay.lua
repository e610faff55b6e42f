-- Hands each chat message a member sends (type chat, with a body) to the server replacement,
-- which keeps the conversations (ChatConversation, ListMessage, the counters), as the app's server
-- keeps what its chat server relays. Delivery goes on unchanged; the POST is not waited for.
-- Options (prosody.cfg.lua): chat_relay_url, the server replacement's route; its certificate
-- is trusted through client_https_ssl.
local http = require "net.http";

local url = module:get_option_string("chat_relay_url", "https://localhost:18443/xmpp/message");

local function relay(event)
	local stanza = event.stanza;
	local body = stanza:get_child_text("body");
	if stanza.attr.type ~= "chat" or not body then
		return;
	end
	http.request(url, {
		method = "POST";
		headers = { ["Content-Type"] = "application/x-www-form-urlencoded" };
		body = http.formencode({
			from = stanza.attr.from or ""; to = stanza.attr.to or ""; id = stanza.attr.id or "";
			body = body; json = stanza:get_child_text("json", "urn:xmpp:json:0") or "";
		});
	}, function (answer, code)
		if code ~= 200 then
			module:log("warn", "message %s not relayed: %s %s", stanza.attr.id or "", tostring(code), tostring(answer));
		end
	end);
end

-- pre-message: stanzas from this host's clients, whether the recipient is online or not.
module:hook("pre-message/bare", relay, 1);
module:hook("pre-message/full", relay, 1);
