-- Stand-in for the chat service's XMPP server (xmpp.chat-service.example, domain
-- chat-service.example, port 5223 with STARTTLS): a configuration for Debian's prosody 0.12.
-- servers.sh starts it with AJOY_SERVERS_DIR set to the run folder, which holds the
-- certificate, the data, the pidfile and the log.

local run = ENV_AJOY_SERVERS_DIR

-- The run is started as root here; prosody refuses to run as root without this
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 5223 }
c2s_direct_tls_ports = { }
c2s_require_encryption = true
-- The vCard the app saves carries the profile picture (prosody's default limit is 256 KB)
c2s_stanza_size_limit = 1024 * 1024

modules_enabled = {
    "saslauth";
    "tls";
    "disco";
    "roster";
    "offline";
    "register";
    "ping";
    "smacks";
    "posix";
    "pep";
    "vcard_legacy";
}
modules_disabled = { "s2s" }

-- Open in-band registration; an existing user gets a conflict
allow_registration = true

authentication = "internal_hashed"
storage = "internal"

data_path = run .. "/prosody-data"
certificates = run
pidfile = run .. "/prosody.pid"
log = { info = run .. "/prosody.log" }

VirtualHost "chat-service.example"
    ssl = {
        certificate = run .. "/cert.pem";
        key = run .. "/key.pem";
    }
