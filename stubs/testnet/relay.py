"""Stand-in for the relay server (relay.sample-host.example), written from the app's requests (relay/RelaySetup,
RelayClient, RelayStore), not from the real service.

A phone enrolls at `POST /d/<device>/enroll` (its identity key, HPKE key, and a pairing code, taken as given since
no site hands codes out here, or a proof signed with the identity key), fetches a challenge at `POST /d/<device>/challenge` (a signed proof), and opens the WebSocket
`wss://.../d/<device>/socket` with the challenge's nonce signed. Over the socket the phone names the agents that may
reach it (`agents`: id, generation, mode, token_hash), gives its push token, answers pings and sends each job's
`result`, which the relay acknowledges (`ack`). The relay pings every 20 s.

Agents call `POST /d/<device>/jobs` with `Authorization: Bearer <the agent's relay key>`: a connector's body is the
request (`{method, path, query, body}` or `{mcp: ...}`), a sealed agent's the HPKE envelope it sealed for the phone
(`{enc, ct, request_id, seq, deadline}`; the relay passes it on unread). The relay forwards it as a `job` and answers
with the phone's result (a sealed reply stays sealed). Signatures (ECDSA P-256, r||s) are checked with the enrolled
identity key; the WebSocket server side is written here (RFC 6455 framing, stdlib only).
"""
import base64, hashlib, json, os, queue, socket, ssl, threading, time
import backend
from testnet import route

STATE = {"devices": {}, "challenges": {}, "sessions": {}, "jobs": {}, "seq": {}}
LOCK = threading.Lock()
DEVICE = r"/d/([A-Za-z0-9_-]{8,128})"

def verify(spki_b64, text, sig_b64):
    """Whether sig_b64 (r||s) signs text with the P-256 key of the base64 SubjectPublicKeyInfo (the phone signs with
    SHA256withECDSA from its keystore); the check is the team backend stand-in's (backend.py, loaded first)."""
    try:
        return backend.ecdsa_ok(backend.ec_point(base64.b64decode(spki_b64)), text.encode(), base64.b64decode(sig_b64))
    except Exception:
        return False


def _fresh(at):
    return abs(time.time() * 1000 - at) < 5 * 60 * 1000


@route("relay.sample-host.example", "POST", DEVICE + r"/enroll")
def enroll(req):
    device, body = req.match.group(1), req.json()
    if body.get("device_id") != device or not body.get("identity_spki") or not body.get("hpke_public"):
        return 400, {"error": "invalid_enrollment"}
    token, proof = body.get("token", ""), body.get("proof") or {}
    with LOCK:
        known = STATE["devices"].get(device)
        if not token:
            text = "sylatro-relay-enroll-v1\n%s\n%s\n%s" % (device, proof.get("nonce"), proof.get("at"))
            if not _fresh(proof.get("at", 0)) or not verify(body["identity_spki"], text, proof.get("signature", "")):
                return 401, {"error": "bad_proof"}
            if known and known["identity"] == body["identity_spki"]:
                return 409, {"error": "already_enrolled"}
            if known:
                return 409, {"error": "device_taken", "message": "Another key holds this device id; enroll with a code."}
        STATE["devices"][device] = {"identity": body["identity_spki"], "hpke": body["hpke_public"],
                                    "enrolled_at": int(time.time() * 1000), "by_code": bool(token)}
    return 200, {"ok": True, "device_id": device}


@route("relay.sample-host.example", "POST", DEVICE + r"/challenge")
def challenge(req):
    device, proof = req.match.group(1), req.json()
    known = STATE["devices"].get(device)
    if not known:
        return 404, {"error": "not_enrolled"}
    text = "sylatro-relay-challenge-v1\n%s\n%s\n%s" % (device, proof.get("nonce"), proof.get("at"))
    if not _fresh(proof.get("at", 0)) or not verify(known["identity"], text, proof.get("signature", "")):
        return 401, {"error": "bad_proof"}
    nonce, until = base64.urlsafe_b64encode(os.urandom(18)).decode(), int(time.time() * 1000) + 60_000
    with LOCK:
        STATE["challenges"][nonce] = (device, until)
    return 200, {"nonce": nonce, "until": until}


class Session:
    """One phone's socket: frames out go through a queue the socket's thread writes."""

    def __init__(self, device, conn):
        self.device, self.conn, self.out = device, conn, queue.Queue()
        self.agents, self.push, self.off = [], None, False

    def send(self, message):
        self.out.put((1, json.dumps(message).encode()))

    def write(self, op, data):
        n = len(data)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else bytes([126]) + n.to_bytes(2, "big") if n < 65536
                                       else bytes([127]) + n.to_bytes(8, "big"))
        self.conn.sendall(head + data)

    def run(self):
        self.conn.settimeout(0.2)
        buf, parts, pinged = b"", b"", time.time()
        while True:
            while not self.out.empty():
                self.write(*self.out.get())
            if time.time() - pinged > 20:
                pinged = time.time()
                self.send({"type": "ping"})
            try:
                data = self.conn.recv(65536)
            except (socket.timeout, ssl.SSLWantReadError):
                continue
            if not data:
                return
            buf += data
            while len(buf) >= 2:
                op, n, at = buf[0] & 0x0f, buf[1] & 0x7f, 2
                if n == 126:
                    n, at = int.from_bytes(buf[2:4], "big"), 4
                elif n == 127:
                    n, at = int.from_bytes(buf[2:10], "big"), 10
                mask = buf[at:at + 4] if buf[1] & 0x80 else b""
                at += len(mask)
                if len(buf) < at + n:
                    break
                payload = bytes(b ^ mask[i % 4] for i, b in enumerate(buf[at:at + n])) if mask else buf[at:at + n]
                fin, buf = buf[0] & 0x80, buf[at + n:]
                if op == 8:
                    self.write(8, payload[:2])
                    return
                if op == 9:
                    self.write(10, payload)
                elif op in (0, 1):
                    parts += payload
                    if fin:
                        self.frame(json.loads(parts.decode()))
                        parts = b""

    def frame(self, f):
        kind = f.get("type")
        if kind == "ping":
            self.send({"type": "pong"})
        elif kind == "agents":
            self.agents = f.get("agents", [])
        elif kind == "push":
            self.push = f.get("token")
        elif kind == "off":
            self.off = True
        elif kind == "result":
            waiting = STATE["jobs"].get(f.get("id"))
            if waiting:
                waiting["result"] = f.get("result")
                waiting["done"].set()
            self.send({"type": "ack", "id": f.get("id")})


@route("relay.sample-host.example", "GET", DEVICE + r"/socket")
def socket_(req):
    device, h = req.match.group(1), req.headers
    nonce = h.get("X-Relay-Nonce", "")
    with LOCK:
        issued = STATE["challenges"].pop(nonce, None)
    known = STATE["devices"].get(device)
    if not known or not issued or issued[0] != device or issued[1] < time.time() * 1000:
        return 401, {"error": "bad_challenge"}
    if not verify(known["identity"], "sylatro-relay-v1\n%s\n%s\n%s" % (device, nonce, issued[1]),
                  h.get("X-Relay-Signature", "")):
        return 401, {"error": "bad_signature"}
    if h.get("Upgrade", "").lower() != "websocket" or not h.get("Sec-WebSocket-Key"):
        return 400, {"error": "websocket_expected"}
    accept = base64.b64encode(hashlib.sha1((h["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                           .encode()).digest()).decode()
    handler = req.handler
    handler.send_response(101)
    handler.send_header("Upgrade", "websocket")
    handler.send_header("Connection", "Upgrade")
    handler.send_header("Sec-WebSocket-Accept", accept)
    handler.end_headers()
    handler.wfile.flush()
    handler.close_connection = True
    session = Session(device, handler.connection)
    with LOCK:
        STATE["sessions"][device] = session
    try:
        session.run()
    except (OSError, ValueError):
        pass
    finally:
        with LOCK:
            if STATE["sessions"].get(device) is session:
                del STATE["sessions"][device]
    return None


@route("relay.sample-host.example", "POST", DEVICE + r"/jobs")
def job(req):
    device = req.match.group(1)
    token = req.headers.get("Authorization", "").removeprefix("Bearer ").strip()
    session = STATE["sessions"].get(device)
    if not session or session.off:
        return 503, {"error": "phone_offline"}
    digest = hashlib.sha256(token.encode()).hexdigest()
    agent = next((a for a in session.agents if a.get("token_hash") == digest), None)
    if not agent:
        return 401, {"error": "unknown_agent_key"}
    body, now = req.json(), int(time.time() * 1000)
    if agent["mode"] == "sealed":
        if not all(k in body for k in ("enc", "ct", "request_id", "seq", "deadline")):
            return 400, {"error": "sealed_envelope_expected"}
        deadline, seq = int(body["deadline"]), int(body["seq"])
    else:
        deadline = now + 30_000
        with LOCK:
            key = (device, agent["id"], agent["generation"])
            seq = STATE["seq"][key] = max(STATE["seq"].get(key, 0) + 1, now)
    job_id = "job_" + base64.urlsafe_b64encode(os.urandom(12)).decode()
    waiting = {"done": threading.Event(), "result": None}
    STATE["jobs"][job_id] = waiting
    session.send({"type": "job", "job": {
        "id": job_id, "device_id": device, "agent_id": agent["id"], "generation": agent["generation"],
        "mode": agent["mode"], "seq": seq, "deadline": deadline, "created_at": now, "payload": body}})
    try:
        if not waiting["done"].wait(max(1.0, (deadline - now) / 1000 + 1)):
            return 504, {"error": "phone_timeout"}
        return 200, waiting["result"]
    finally:
        STATE["jobs"].pop(job_id, None)
