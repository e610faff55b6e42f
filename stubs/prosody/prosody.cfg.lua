-- Debian's prosody as the app's chat server, on this machine only.
-- Started by prosody.sh beside this file, which sets PROSODY_RUN: the folder (not
-- committed, target/prosody by default) that holds the data, the pid file, the logs and the
-- certificate (certs/localhost.crt and .key, taken from target/server/keystore.p12).

local run = ENV_PROSODY_RUN or error("PROSODY_RUN is not set: start prosody with prosody.sh")

-- CI runs as root; this server only listens on loopback.
run_as_root = true

data_path = run .. "/data"
pidfile = run .. "/prosody.pid"
log = {
	{ levels = { min = "info" }, to = "file", filename = run .. "/prosody.log" };
	{ levels = { min = "error" }, to = "file", filename = run .. "/prosody.err" };
}

-- Clients only, on loopback: no server-to-server, no HTTP, no components.
interfaces = { "127.0.0.1", "::1" }
local_interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
modules_disabled = { "s2s"; "s2s_auth_certs" }

modules_enabled = {
	"roster";
	"saslauth";
	"tls";
	"disco";
	"ping";
	"register";     -- in-band registration (XEP-0077), from loopback addresses only (below)
	"admin_adhoc";  -- XEP-0133 commands (add, delete a user) for the accounts listed in admins
	"chat_relay"; -- mod_chat_relay.lua beside this file: members' chat messages to the server replacement
}
plugin_paths = { ENV_PROSODY_STUBS or error("PROSODY_STUBS is not set: start prosody with prosody.sh") }
chat_relay_url = "https://localhost:18443/xmpp/message"

-- TLS is required before authentication; PLAIN over TLS is fine (SCRAM-SHA-1 is offered too).
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
authentication = "internal_hashed"
storage = "internal"

certificates = run .. "/certs"
ssl = {
	certificate = run .. "/certs/localhost.crt";
	key = run .. "/certs/localhost.key";
}

-- The server replacement's certificate (the same), trusted by mod_chat_relay's HTTPS requests.
client_https_ssl = { cafile = run .. "/certs/localhost.crt" }

allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }
allowlist_registration_only = true

-- The server replacement's own account (com.gallavia.server.Xmpp): it sends the alerts and
-- creates each member's account with the XEP-0133 commands.
admins = { "alerts@localhost" }

VirtualHost "localhost"
