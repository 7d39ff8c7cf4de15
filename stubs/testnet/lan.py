"""Stand-ins for two devices of the phone's LAN (lan/ adapters and discovery): a Shelly Gen1 relay (shelly.lan: `/shelly`,
`/status`, `/relay/N`, keeping each relay's on/off) and an OpenWrt router (router.lan: rpcd's `/ubus` JSON-RPC with
session login/destroy, `system board` and `dhcp ipv4leases`, the leases being the LAN devices of run/hosts). Both answer
the discovery the app sends: SSDP M-SEARCH (239.255.255.250:1900) and mDNS queries (224.0.0.251:5353), replying from
their own address. Written from the requests ShellyAdapter, OpenWrtAdapter and LanDiscovery send and the fields they read.
"""
import base64, hashlib, secrets, socket, struct, threading, time
from testnet import route, udp, HOSTS

SHELLY_MAC = "A4CF12" + hashlib.sha256(b"shelly.lan").hexdigest()[:6].upper()
SHELLY = {"type": "SHSW-25", "fw": "20230913-112003/v1.14.0-gcb84623", "relays": [False, False], "login": None}
ROUTER = {"accounts": {"root": "router-admin"}, "sessions": {},
          "board": {"kernel": "5.15.150", "hostname": "OpenWrt", "system": "ARMv7 Processor rev 5 (v7l)",
                    "model": "Linksys E8450 (UBI)", "board_name": "linksys,e8450-ubi",
                    "release": {"distribution": "OpenWrt", "version": "23.05.3", "revision": "r23809-234f1a2efa",
                                "target": "mediatek/mt7622", "description": "OpenWrt 23.05.3 r23809-234f1a2efa"}}}
LOCK = threading.Lock()


def mac_of(name):
    if name == "shelly.lan":
        return ":".join(SHELLY_MAC[i:i + 2] for i in range(0, 12, 2)).lower()
    return "02:" + ":".join(hashlib.sha256(name.encode()).hexdigest()[i:i + 2] for i in range(0, 10, 2))


# --- Shelly Gen1 -------------------------------------------------------------------------------------------------

def shelly_auth(req):
    login = SHELLY["login"]
    if not login:
        return True
    given = (req.headers.get("Authorization") or "").removeprefix("Basic ")
    return given == base64.b64encode(("%s:%s" % login).encode()).decode()


def relay_json(n):
    return {"ison": SHELLY["relays"][n], "has_timer": False, "timer_started": 0, "timer_duration": 0,
            "timer_remaining": 0, "overpower": False, "source": "http"}


@route("shelly.lan", "GET", r"/shelly")
def shelly_info(req):
    return 200, {"type": SHELLY["type"], "mac": SHELLY_MAC, "auth": bool(SHELLY["login"]), "fw": SHELLY["fw"],
                 "num_outputs": len(SHELLY["relays"])}


@route("shelly.lan", "GET", r"/status")
def shelly_status(req):
    if not shelly_auth(req):
        return 401, "401 Unauthorized"
    with LOCK:
        return 200, {"wifi_sta": {"connected": True, "ssid": "lan", "ip": HOSTS["shelly.lan"]}, "mac": SHELLY_MAC,
                     "relays": [relay_json(n) for n in range(len(SHELLY["relays"]))], "unixtime": int(time.time())}


@route("shelly.lan", "GET", r"/relay/(\d+)")
def shelly_relay(req):
    if not shelly_auth(req):
        return 401, "401 Unauthorized"
    n = int(req.match.group(1))
    if n >= len(SHELLY["relays"]):
        return 404, "Not Found"
    turn = req.query.get("turn")
    with LOCK:
        if turn in ("on", "off"):
            SHELLY["relays"][n] = turn == "on"
        elif turn == "toggle":
            SHELLY["relays"][n] = not SHELLY["relays"][n]
        elif turn is not None:
            return 400, "Bad turn!"
        return 200, relay_json(n)


# --- OpenWrt rpcd /ubus -------------------------------------------------------------------------------------------

def leases():
    """The DHCP leases the router handed out, as odhcpd lists them: the LAN's other devices (run/hosts' 10.77.0.x names
    but its own)."""
    me = HOSTS["router.lan"]
    out, seen = [], set()
    for name, addr in HOSTS.items():
        if addr != me and addr.startswith(me.rsplit(".", 1)[0] + ".") and addr not in seen:
            seen.add(addr)
            out.append({"mac": mac_of(name).replace(":", ""), "hostname": name.split(".")[0], "flags": ["bound"],
                        "address": addr, "valid": 43000})
    return out


@route("router.lan", "POST", r"/ubus")
def ubus(req):
    msg = req.json()
    rid = msg.get("id")
    params = msg.get("params") or []
    if msg.get("method") != "call" or len(params) != 4:
        return 200, {"jsonrpc": "2.0", "id": rid, "error": {"code": -32600, "message": "Invalid request"}}
    session, obj, method, args = params
    now = time.time()
    with LOCK:
        ROUTER["sessions"] = {k: v for k, v in ROUTER["sessions"].items() if v > now}
        if (obj, method) == ("session", "login"):
            if ROUTER["accounts"].get(args.get("username")) != args.get("password"):
                return 200, {"jsonrpc": "2.0", "id": rid, "result": [6]}
            sid = secrets.token_hex(16)
            timeout = int(args.get("timeout") or 300)
            ROUTER["sessions"][sid] = now + timeout
            return 200, {"jsonrpc": "2.0", "id": rid, "result": [0, {
                "ubus_rpc_session": sid, "timeout": timeout, "expires": timeout,
                "data": {"username": args.get("username")}}]}
        if session not in ROUTER["sessions"]:
            return 200, {"jsonrpc": "2.0", "id": rid, "result": [6]}
        if (obj, method) == ("session", "destroy"):
            del ROUTER["sessions"][session]
            return 200, {"jsonrpc": "2.0", "id": rid, "result": [0]}
        if (obj, method) == ("system", "board"):
            return 200, {"jsonrpc": "2.0", "id": rid, "result": [0, ROUTER["board"]]}
        if (obj, method) == ("dhcp", "ipv4leases"):
            return 200, {"jsonrpc": "2.0", "id": rid, "result": [0, {"device": {"br-lan": {"leases": leases()}}}]}
    return 200, {"jsonrpc": "2.0", "id": rid, "result": [4]}  # UBUS_STATUS_NOT_FOUND


# --- Discovery: SSDP and mDNS ---------------------------------------------------------------------------------------

# What each device announces: SSDP (search targets, SERVER header) and mDNS (service type, instance name, TXT).
ANNOUNCE = {
    "router.lan": {"ssdp": ["upnp:rootdevice", "urn:schemas-upnp-org:device:InternetGatewayDevice:1"],
                   "server": "OpenWrt/23.05.3 UPnP/1.1 MiniUPnPd/2.3.3",
                   "mdns": [("_http._tcp.local", "OpenWrt", 80, {})]},
    "shelly.lan": {"ssdp": ["upnp:rootdevice", "urn:schemas-upnp-org:device:Basic:1"],
                   "server": "Shelly SHSW-25 UPnP/1.0",
                   "mdns": [("_http._tcp.local", "shellyswitch25-" + SHELLY_MAC[-6:], 80,
                             {"id": "shellyswitch25-" + SHELLY_MAC[-6:], "fw_id": SHELLY["fw"], "arch": "esp8266"})]},
}


def reply_from(name, data, peer):
    """Sends data to peer from the device's own address, as the device would."""
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        s.bind((HOSTS[name], 0))
        s.sendto(data, peer)
    finally:
        s.close()


def ssdp_for(name):
    def answer(data, peer, sock):
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH"):
            return
        headers = {k.strip().upper(): v.strip() for k, _, v in
                   (line.partition(":") for line in text.split("\r\n")[1:] if ":" in line)}
        st = headers.get("ST", "")
        me = ANNOUNCE[name]
        uuid = "uuid:" + hashlib.md5(name.encode()).hexdigest()
        for target in me["ssdp"]:
            if st in ("ssdp:all", target):
                reply_from(name, ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: %s\r\n"
                                  "USN: %s::%s\r\nSERVER: %s\r\n\r\n" % (target, uuid, target, me["server"])).encode(), peer)
    return answer


def dns_name(name):
    return b"".join(bytes([len(p)]) + p.encode() for p in name.rstrip(".").split(".")) + b"\0"


def read_name(data, at):
    labels = []
    while True:
        n = data[at]
        if n & 0xC0 == 0xC0:
            labels += read_name(data, ((n & 0x3F) << 8) | data[at + 1])[0].split(".")
            return ".".join(l for l in labels if l), at + 2
        at += 1
        if n == 0:
            return ".".join(labels), at
        labels.append(data[at:at + n].decode("utf-8", "replace"))
        at += n


def record(name, rtype, body, ttl=120, flush=False):
    return dns_name(name) + struct.pack("!HHIH", rtype, 0x8001 if flush else 1, ttl, len(body)) + body


def mdns_for(name):
    def answer(data, peer, sock):
        ident, flags, qd = struct.unpack("!HHH", data[:6])
        if flags & 0x8000:
            return  # a response, not a query
        at, asked = 12, []
        for _ in range(qd):
            q, at = read_name(data, at)
            qtype, qclass = struct.unpack("!HH", data[at:at + 4])
            at += 4
            asked.append((q.lower(), qtype, qclass & 0x8000))
        host = name.split(".")[0] + ".local"
        for service, instance, port, txt in ANNOUNCE[name]["mdns"]:
            full = instance + "." + service
            wanted = [a for a in asked if a[0] in (service.lower(), full.lower(), "_services._dns-sd._udp.local")]
            if not wanted:
                continue
            entries = [("%s=%s" % kv).encode() for kv in txt.items()]
            txt_body = b"".join(bytes([len(e)]) + e for e in entries) or b"\0"
            answers = [record(service, 12, dns_name(full)),
                       record(full, 33, struct.pack("!HHH", 0, 0, port) + dns_name(host), flush=True),
                       record(full, 16, txt_body, flush=True),
                       record(host, 1, socket.inet_aton(HOSTS[name]), flush=True)]
            msg = struct.pack("!HHHHHH", 0 if peer[1] == 5353 else ident, 0x8400, 0, len(answers), 0, 0) + b"".join(answers)
            unicast = peer[1] != 5353 or any(a[2] for a in wanted)
            reply_from(name, msg, peer if unicast else ("224.0.0.251", 5353))
    return answer


for device in ANNOUNCE:
    udp(device, 1900, ssdp_for(device), group="239.255.255.250")
    udp(device, 5353, mdns_for(device), group="224.0.0.251")
