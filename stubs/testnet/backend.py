"""Stand-in for the Sylatro team backend (feedback.example; the status relay status-relay.example is the same server).

Written from the app's requests (feedback/FeedbackUploader, InstallIdentity, InstallAuth, FeedbackStatusSync, TeamKeys,
judgment/Jev and its callers in dog/, watch/, lancamera/), not from the real service:
- install identity: POST /v1/install/challenge, POST /v1/install/register (the public key, its attestation chain and
  the challenge, signed with the new key). Every later call is signed (X-Sylatro-Install, X-Sylatro-Signature
  "t=ms,n=nonce,s=base64(r||s)" over InstallAuth.signingText) and checked here against the registered P-256 key; the
  legacy bearer pair (Authorization + X-Sylatro-Install) is taken on first use. The phone's keystore stand-in gives a
  self-signed certificate with no attestation, so the trust verdict is "unverified" ("attested" needs a key
  attestation rooted in a known authority, which nothing here can make).
- reports: POST /v1/reports (stored; the same phone_report_id again gets the same id), POST /v1/reports/{id}/history.
- status changes: the team's own triage tool, POST /v1/team/reports/{id}/status {status, team_note} (and
  GET /v1/team/reports/{id} to read a report as stored), queues an update that GET /v1/reports/updates?since=&since_id=
  hands to the phone that filed the report, cursor-paged.
- team keys: POST /v1/agent-keys (mints bgk_…, revoking the agent's earlier key), POST /v1/agent-keys/revoke; an agent
  uses its key (Bearer bgk_…) at GET /v1/agent and the model routes.
- the model routes POST /v1/jev and /v1/clef (model services no served package provides): a plain stand-in model that
  answers each typed question from the request itself. Evidence is the words of `state` (JSON: a field that is false,
  0 or null counts against its name) and any text the media carry (a JPEG comment, PNG tEXt, WAV LIST/INFO, a text
  data URL); "no"/"not"/"without" turn the next words against. A choice picks the option whose key and criterion share
  most evidence words (none: the way-out option unclear/other/none/... at confidence 0.35); a noul is 0.5 moved by the
  instruction words found for or against; an evidence token `question_id=value` (e.g. `dog_present=0.9`,
  `activity=eating`, `shift=positive@0.85`) answers that question as written. Action rules (sylatro-actions/1,
  {id, when, do}) are judged on the answers: those that hold come back as actions to run, the rest as skipped. Usage is
  charged per install against a shared allowance; past it the route answers spend_cap (jev) / clef_quota (clef) unless
  the call carries the owner's own key (X-Sylatro-Own-Key).
Other stand-ins may check a signed request with `import backend; backend.verify(req)`.
"""
import base64, hashlib, json, math, re, secrets, sys, threading, time, types

from testnet import route

BASE = "https://feedback.example"
HOSTS = "feedback.example status-relay.example"
LOCK = threading.RLock()
STATE = {
    "challenges": {},   # challenge -> issued at (s); removed when used
    "installs": {},     # install id -> {point, trust, reason, app_version, legacy}
    "legacy": {},       # legacy install id -> key (bearer identity, taken on first use)
    "nonces": set(),    # (install id, nonce) seen
    "reports": {},      # id -> report as uploaded, with its history and team status
    "updates": [],      # team status changes: {seq, at, report, install, phone_report_id, status, team_note}
    "keys": {},         # bgk_ key -> {agent_id, install, phone_agent_id, name, role, minted_at, revoked_at}
    "spent": {},        # install id -> USD used on the shared allowance
}
SKEW_MS = 5 * 60 * 1000
CHALLENGE_S = 600
ALLOWANCE_USD = 1.0
ATTESTATION_OID = bytes.fromhex("060a2b06010401d679020111")  # 1.3.6.1.4.1.11129.2.1.17 (Android key attestation)


def now_ms():
    return int(time.time() * 1000)


def error(status, code, message, **extra):
    return status, dict({"error": code, "message": message}, **extra)


# ---------------------------------------------------------------- P-256 ECDSA (verification only)

P = 0xffffffff00000001000000000000000000000000ffffffffffffffffffffffff
A = P - 3
B = 0x5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b
N = 0xffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551
G = (0x6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296,
     0x4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5)


def _add(p1, p2):
    if p1 is None:
        return p2
    if p2 is None:
        return p1
    (x1, y1), (x2, y2) = p1, p2
    if x1 == x2 and (y1 + y2) % P == 0:
        return None
    if p1 == p2:
        m = (3 * x1 * x1 + A) * pow(2 * y1, -1, P) % P
    else:
        m = (y2 - y1) * pow(x2 - x1, -1, P) % P
    x3 = (m * m - x1 - x2) % P
    return x3, (m * (x1 - x3) - y1) % P


def _mul(k, pt):
    out = None
    while k:
        if k & 1:
            out = _add(out, pt)
        pt = _add(pt, pt)
        k >>= 1
    return out


def ec_point(spki):
    """The public point of an encoded P-256 key (X.509 SubjectPublicKeyInfo: it ends with 04||X||Y)."""
    raw = spki[-65:]
    if len(raw) != 65 or raw[0] != 4:
        raise ValueError("not an uncompressed P-256 key")
    x, y = int.from_bytes(raw[1:33], "big"), int.from_bytes(raw[33:], "big")
    if (y * y - (x * x * x + A * x + B)) % P:
        raise ValueError("the point is not on P-256")
    return x, y


def ecdsa_ok(point, message, sig):
    """SHA256withECDSA over message, sig as r||s (32 bytes each)."""
    if len(sig) != 64:
        return False
    r, s = int.from_bytes(sig[:32], "big"), int.from_bytes(sig[32:], "big")
    if not (0 < r < N and 0 < s < N):
        return False
    e = int.from_bytes(hashlib.sha256(message).digest(), "big")
    w = pow(s, -1, N)
    xy = _add(_mul(e * w % N, G), _mul(r * w % N, point))
    return xy is not None and xy[0] % N == r


# ---------------------------------------------------------------- install identity

def install_id(spki):
    return "bgi_" + hashlib.sha256(spki).hexdigest()[:32]


def signing_text(iid, method, path_and_query, ts, nonce, body):
    return ("sylatro-install-v1\n%s\n%s\n%s\n%s\n%s\n%s" % (
        iid, method.upper(), path_and_query, ts, nonce, hashlib.sha256(body).hexdigest())).encode()


def check_signature(req, iid, point):
    """None when the request's signature holds for point, else the refusal."""
    parts = dict(p.split("=", 1) for p in (req.headers.get("X-Sylatro-Signature") or "").split(",") if "=" in p)
    try:
        ts, nonce, sig = int(parts["t"]), parts["n"], base64.b64decode(parts["s"])
    except (KeyError, ValueError):
        return error(401, "bad_signature", "X-Sylatro-Signature must be t=…,n=…,s=….")
    if abs(now_ms() - ts) > SKEW_MS:
        return error(401, "clock_skew", "The phone's clock is more than 5 minutes off.")
    if not ecdsa_ok(point, signing_text(iid, req.method, req.handler.path, ts, nonce, req.body), sig):
        return error(401, "bad_signature", "The signature doesn't match this install's key.")
    with LOCK:
        if (iid, nonce) in STATE["nonces"]:
            return error(401, "replayed", "This nonce was used already.")
        STATE["nonces"].add((iid, nonce))
    return None


def verify(req):
    """The caller's install id (or "legacy:<id>") and None, or None and the refusal to send back."""
    iid = req.headers.get("X-Sylatro-Install") or ""
    auth = req.headers.get("Authorization") or ""
    if req.headers.get("X-Sylatro-Signature"):
        with LOCK:
            known = STATE["installs"].get(iid)
        if known is None:
            return None, error(401, "unknown_install", "This install isn't registered.")
        refused = check_signature(req, iid, known["point"])
        return (None, refused) if refused else (iid, None)
    if auth.startswith("Bearer ") and iid and not auth[7:].startswith("bgk_"):
        key = auth[7:]
        with LOCK:
            held = STATE["legacy"].setdefault(iid, key)
        if held != key:
            return None, error(401, "bad_key", "That key isn't this install's.")
        return "legacy:" + iid, None
    return None, error(401, "unauthorized", "Sign the request with the install key.")


@route(HOSTS, "POST", r"/v1/install/challenge")
def challenge(req):
    c = base64.b64encode(secrets.token_bytes(32)).decode()
    with LOCK:
        STATE["challenges"][c] = time.time()
    return 200, {"challenge": c, "expires_in_s": CHALLENGE_S}


@route(HOSTS, "POST", r"/v1/install/register")
def register(req):
    try:
        o = req.json()
        spki = base64.b64decode(o["public_key"])
        point = ec_point(spki)
        chain = [base64.b64decode(c) for c in o.get("attestation_chain") or []]
    except (KeyError, ValueError, TypeError) as e:
        return error(400, "invalid", "public_key must be a Base64 P-256 key: %s" % e)
    iid = install_id(spki)
    if req.headers.get("X-Sylatro-Install") != iid:
        return error(400, "invalid", "X-Sylatro-Install must be the id of public_key (%s)." % iid)
    with LOCK:
        issued = STATE["challenges"].pop(o.get("challenge"), None)
        if iid in STATE["installs"]:
            known = STATE["installs"][iid]
            return 200, {"install_id": iid, "trust": known["trust"], "reason": known["reason"]}
    if issued is None or time.time() - issued > CHALLENGE_S:
        return error(410, "challenge_expired", "Ask for a new challenge.")
    refused = check_signature(req, iid, point)
    if refused:
        return refused
    if any(ATTESTATION_OID in c for c in chain):
        trust, reason = "unverified", "The key attestation isn't rooted in an authority this server knows."
    else:
        trust, reason = "unverified", "The key comes with no key attestation."
    legacy = o.get("legacy") if isinstance(o.get("legacy"), dict) else None
    with LOCK:
        if legacy and STATE["legacy"].get(legacy.get("install_id"), legacy.get("key")) != legacy.get("key"):
            legacy = None  # a legacy id held by another key is not this phone's
        STATE["installs"][iid] = {"point": point, "trust": trust, "reason": reason,
                                  "app_version": o.get("app_version"), "registered_at": now_ms(),
                                  "legacy": legacy and legacy.get("install_id")}
        if legacy:
            for r in STATE["reports"].values():
                if r["install"] == "legacy:" + legacy.get("install_id"):
                    r["install"] = iid
    return 201, {"install_id": iid, "trust": trust, "reason": reason}


# ---------------------------------------------------------------- reports

KINDS = {"bug", "feature"}
TEAM_STATUSES = {"seen", "in_progress", "fixed", "wont_fix", "duplicate"}


def public(r):
    return {k: v for k, v in r.items() if k != "images"} | {"image_count": len(r["images"])}


@route(HOSTS, "POST", r"/v1/reports")
def upload_report(req):
    who, refused = verify(req)
    if refused:
        return refused
    try:
        o = req.json()
    except ValueError:
        return error(400, "invalid_json", "The body isn't JSON.")
    if o.get("kind") not in KINDS:
        return error(400, "invalid", "kind must be bug or feature.")
    if not str(o.get("description") or "").strip():
        return error(400, "invalid", "description is empty.")
    images = [i.get("data_base64", "") for i in o.get("images") or [] if isinstance(i, dict)]
    with LOCK:
        for r in STATE["reports"].values():
            if r["install"] == who and r["phone_report_id"] == o.get("phone_report_id"):
                return 200, {"id": r["id"], "status": r["status"]}
        rid = len(STATE["reports"]) + 1
        STATE["reports"][rid] = {
            "id": rid, "install": who, "phone_report_id": o.get("phone_report_id"), "kind": o["kind"],
            "description": o["description"], "no_autofix": bool(o.get("no_autofix")),
            "status": o.get("status") or "new", "created_at": o.get("created_at"),
            "capture_source": o.get("capture_source"), "context": o.get("context"), "agent": o.get("agent"),
            "log_entries": len(o.get("log") or []), "images": images, "received_at": now_ms(),
            "history": [], "team_note": None,
        }
    return 201, {"id": rid, "status": "new"}


@route(HOSTS, "POST", r"/v1/reports/(\d+)/history")
def upload_history(req):
    who, refused = verify(req)
    if refused:
        return refused
    o = req.json()
    with LOCK:
        r = STATE["reports"].get(int(req.match.group(1)))
        if r is None or r["install"] != who:
            return error(404, "not_found", "No report %s from this install." % req.match.group(1))
        if any(h.get("phone_history_id") == o.get("phone_history_id") for h in r["history"]):
            return 200, {"ok": True, "duplicate": True}
        r["history"].append(o)
        # The owner's or reporter's verdict (confirmed, reopened) is the report's status from now on.
        if o.get("kind") == "status" and o.get("actor") in ("owner", "reporter") and o.get("status"):
            r["status"] = o["status"]
    return 201, {"ok": True}


@route(HOSTS, "GET", r"/v1/reports/updates")
def updates(req):
    who, refused = verify(req)
    if refused:
        return refused
    try:
        since = int(req.query.get("since") or 0)
        since_id = int(req.query["since_id"]) if "since_id" in req.query else None
    except ValueError:
        return error(400, "invalid", "since and since_id are numbers.")
    with LOCK:
        mine = [u for u in STATE["updates"] if u["install"] == who and
                (u["at"] > since or (since_id is not None and u["at"] == since and u["seq"] > since_id))]
    page = mine[:20]
    last = page[-1] if page else None
    return 200, {
        "updates": [{"phone_report_id": u["phone_report_id"], "report_id": u["report"], "status": u["status"],
                     "team_note": u["team_note"], "at": u["at"]} for u in page],
        "cursor": last["at"] if last else since,
        "cursor_id": last["seq"] if last else since_id,
        "more": len(mine) > len(page),
    }


@route(HOSTS, "POST", r"/v1/team/reports/(\d+)/status")
def team_status(req):
    """The team's triage: moves a report and queues the change for the phone that filed it."""
    o = req.json()
    status = o.get("status")
    if status not in TEAM_STATUSES:
        return error(400, "invalid", "status must be one of %s." % ", ".join(sorted(TEAM_STATUSES)))
    with LOCK:
        r = STATE["reports"].get(int(req.match.group(1)))
        if r is None:
            return error(404, "not_found", "No report %s." % req.match.group(1))
        r["status"], r["team_note"] = status, o.get("team_note")
        seq = len(STATE["updates"]) + 1
        STATE["updates"].append({"seq": seq, "at": max([now_ms()] + [u["at"] for u in STATE["updates"]]),
                                 "report": r["id"], "install": r["install"],
                                 "phone_report_id": r["phone_report_id"], "status": status,
                                 "team_note": o.get("team_note")})
        return 200, public(r)


@route(HOSTS, "GET", r"/v1/team/reports/(\d+)")
def team_report(req):
    with LOCK:
        r = STATE["reports"].get(int(req.match.group(1)))
        return (200, public(r)) if r else error(404, "not_found", "No report %s." % req.match.group(1))


# ---------------------------------------------------------------- team keys

@route(HOSTS, "POST", r"/v1/agent-keys")
def mint_key(req):
    who, refused = verify(req)
    if refused:
        return refused
    o = req.json()
    phone_agent = o.get("phone_agent_id")
    if not phone_agent or not o.get("name"):
        return error(400, "invalid", "phone_agent_id and name are required.")
    agent_id = "bga_" + hashlib.sha256(("%s/%s" % (who, phone_agent)).encode()).hexdigest()[:16]
    key = "bgk_" + secrets.token_urlsafe(24)
    with LOCK:
        for k in STATE["keys"].values():
            if k["agent_id"] == agent_id and k["revoked_at"] is None:
                k["revoked_at"] = now_ms()  # a new key replaces the agent's earlier one
        STATE["keys"][key] = {"agent_id": agent_id, "install": who, "phone_agent_id": phone_agent,
                              "name": o["name"], "model": o.get("model"), "harness": o.get("harness"),
                              "role": "developer" if o.get("developer") else "reporter",
                              "minted_at": now_ms(), "revoked_at": None}
        role = STATE["keys"][key]["role"]
    return 201, {"key": key, "agent_id": agent_id, "base_url": BASE, "docs": BASE + "/v1/agent", "role": role}


@route(HOSTS, "POST", r"/v1/agent-keys/revoke")
def revoke_keys(req):
    who, refused = verify(req)
    if refused:
        return refused
    phone_agent = req.json().get("phone_agent_id")
    n = 0
    with LOCK:
        for k in STATE["keys"].values():
            if k["install"] == who and k["phone_agent_id"] == phone_agent and k["revoked_at"] is None:
                k["revoked_at"] = now_ms()
                n += 1
    return 200, {"revoked": n}


def team_key(req):
    """The live team key of an agent's Bearer header, or None."""
    auth = req.headers.get("Authorization") or ""
    with LOCK:
        k = STATE["keys"].get(auth[7:]) if auth.startswith("Bearer bgk_") else None
        return dict(k) if k and k["revoked_at"] is None else None


@route(HOSTS, "GET", r"/v1/agent")
def agent_docs(req):
    k = team_key(req)
    if k is None and req.headers.get("Authorization"):
        return error(401, "invalid_key", "This key is unknown or was revoked.")
    out = {"base_url": BASE, "routes": ["POST /v1/agent/reports", "GET /v1/agent/reports", "POST /v1/jev",
                                        "POST /v1/clef"]}
    if k:
        out.update({"agent_id": k["agent_id"], "name": k["name"], "role": k["role"]})
    return 200, out


# ---------------------------------------------------------------- Jev / Clef

STOP = set("""a an the is are was were be been being in on at of to for and or it its this that these those what which
who whom if with as by from into onto right now does do did any one only best pick match can cannot could would should
will there their them they you your yes than then so such very just also each other's about over under out up""".split())
NEGATORS = {"no", "not", "without", "never", "nothing", "none", "nobody", "isn", "isnt", "doesn", "doesnt", "false"}
WAY_OUT = ("unclear", "other", "none", "nothing", "unsure", "no")
OVERRIDE = re.compile(r"\b([A-Za-z_][A-Za-z0-9_]*)=([A-Za-z0-9_.\-]+)(?:@([0-9.]+))?")


def words(text):
    return re.findall(r"[a-z0-9]+", text.lower())


class Evidence:
    def __init__(self):
        self.pos, self.neg, self.overrides = set(), set(), {}

    def text(self, text):
        for m in OVERRIDE.finditer(text):
            self.overrides[m.group(1)] = (m.group(2), float(m.group(3)) if m.group(3) else None)
        against = 0
        for w in words(OVERRIDE.sub(" ", text)):
            if w in NEGATORS:
                against = 3
                continue
            (self.neg if against else self.pos).add(w)
            against = max(0, against - 1)

    def value(self, key, v):
        if isinstance(v, dict):
            for k, x in v.items():
                self.value(k, x)
        elif isinstance(v, list):
            for x in v:
                self.value(key, x)
        elif v is None or v is False or (isinstance(v, (int, float)) and not isinstance(v, bool) and v == 0):
            self.neg.update(words(key or ""))
        else:
            self.pos.update(words(key or ""))
            if isinstance(v, str):
                self.text(v)
            elif v is not True:
                self.pos.update(words(str(v)))

    def weigh(self, ws):
        return sum((1 if w in self.pos and w not in self.neg else -1 if w in self.neg else 0) for w in ws)


def media_text(data):
    """The text a medium carries: JPEG comments, PNG tEXt/iTXt, WAV LIST/INFO, or the text itself."""
    out = []
    if data[:2] == b"\xff\xd8":
        i = 2
        while i + 4 <= len(data) and data[i] == 0xFF:
            marker, size = data[i + 1], int.from_bytes(data[i + 2:i + 4], "big")
            if marker == 0xFE:
                out.append(data[i + 4:i + 2 + size])
            if marker == 0xDA:
                break
            i += 2 + size
    elif data[:8] == b"\x89PNG\r\n\x1a\n":
        i = 8
        while i + 8 <= len(data):
            size, kind = int.from_bytes(data[i:i + 4], "big"), data[i + 4:i + 8]
            if kind in (b"tEXt", b"iTXt"):
                out.append(data[i + 8:i + 8 + size].replace(b"\0", b" "))
            i += 12 + size
    elif data[:4] == b"RIFF":
        i = 12
        while i + 8 <= len(data):
            kind, size = data[i:i + 4], int.from_bytes(data[i + 4:i + 8], "little")
            if kind == b"LIST" and data[i + 8:i + 12] == b"INFO":
                j = i + 12
                while j + 8 <= i + 8 + size:
                    n = int.from_bytes(data[j + 4:j + 8], "little")
                    out.append(data[j + 8:j + 8 + n].rstrip(b"\0"))
                    j += 8 + n + (n & 1)
            i += 8 + size + (size & 1)
    else:
        return data.decode("utf-8", "replace")
    return " ".join(b.decode("utf-8", "replace") for b in out)


def data_url(u):
    m = re.fullmatch(r"data:([\w./+-]+)?(;base64)?,(.*)", u or "", re.S)
    if not m:
        raise ValueError("not a data URL")
    raw = base64.b64decode(m.group(3)) if m.group(2) else m.group(3).encode()
    return m.group(1) or "", raw


def answer(qid, q, ev):
    kind = q.get("type")
    forced, forced_conf = ev.overrides.get(qid, (None, None))
    if kind == "choice":
        criteria = q.get("criteria")
        if not isinstance(criteria, dict) or not criteria:
            raise ValueError("questions.%s: a choice needs criteria {option: description}" % qid)
        scores = {k: 2 * ev.weigh(set(words(k)) - STOP) + ev.weigh(set(words(str(d))) - STOP - set(words(k)))
                  for k, d in criteria.items()}
        ranked = sorted(scores, key=lambda k: -scores[k])
        if forced in criteria:
            choice, confidence = forced, forced_conf if forced_conf is not None else 0.9
        elif scores[ranked[0]] > 0:
            second = max(0, scores[ranked[1]]) if len(ranked) > 1 else 0
            choice, confidence = ranked[0], min(0.95, 0.5 + 0.15 * (scores[ranked[0]] - second))
        else:
            choice = next((k for k in WAY_OUT if k in criteria), ranked[0])
            confidence = 0.35
        top = min(0.99, (1 + confidence) / 2)
        rest = (1 - top) / max(1, len(criteria) - 1)
        return {"type": "choice", "choice": choice, "confidence": round(min(1.0, confidence), 3),
                "probabilities": {k: round(top if k == choice else rest, 3) for k in criteria}}
    if kind in ("noul", "score"):
        try:
            p = min(1.0, max(0.0, float(forced))) if forced is not None else None
        except ValueError:
            p = None
        if p is None:
            p = 0.5 + 0.45 * math.tanh(ev.weigh(set(words(str(q.get("instructions") or ""))) - STOP) / 2)
        if kind == "noul":
            return {"type": "noul", "noul": round(p, 3)}
        levels = int(q.get("levels") or 5)
        return {"type": "score", "score": 1 + round(p * (levels - 1)), "levels": levels}
    raise ValueError("questions.%s: type %s isn't one this server answers (choice, noul, score)" % (qid, kind))


def holds(c, answers):
    """Whether condition c holds, and the words saying why."""
    a = answers.get(c.get("answer"))
    if a is None:
        return False, "%s has no answer" % c.get("answer")
    if "choice" in c:
        need = float(c.get("min_confidence", 0.8))
        got, conf = a.get("choice"), a.get("confidence", 0)
        ok = got == c["choice"] and conf >= need
        return ok, "%s is %s (confidence %.2f, needed %s with %.2f)" % (c["answer"], got, conf, c["choice"], need)
    v = a.get("noul")
    if v is None:
        return False, "%s is not a probability" % c["answer"]
    lo, hi = c.get("min"), c.get("max")
    ok = (lo is None or v >= lo) and (hi is None or v <= hi)
    return ok, "%s is %.2f (wanted %s..%s)" % (c["answer"], v, "" if lo is None else lo, "" if hi is None else hi)


def judge(rules, questions, answers):
    if not isinstance(rules, list) or len(rules) > 10:
        raise LookupError("actions must be a list of at most 10 rules")
    run, skipped = [], []
    for i, rule in enumerate(rules):
        if not isinstance(rule, dict) or not isinstance(rule.get("do"), dict) or "when" not in rule:
            raise LookupError("actions[%d] must be {id, when, do}" % i)
        when = rule["when"] if isinstance(rule["when"], list) else [rule["when"]]
        if not 1 <= len(when) <= 5 or not all(isinstance(c, dict) and c.get("answer") in questions for c in when):
            raise LookupError("actions[%d].when must be 1-5 conditions on asked questions" % i)
        rid = str(rule.get("id") or "#%d" % i)
        verdicts = [holds(c, answers) for c in when]
        why = "; ".join(w for _, w in verdicts)
        if all(ok for ok, _ in verdicts):
            do = {k: v for k, v in rule["do"].items() if k != "type"}
            run.append(dict(do, id=rid, type=rule["do"].get("type"), reason=why))
        else:
            skipped.append({"id": rid, "reason": why})
    return run, skipped


def model_call(req, clef):
    started = time.time()
    who, refused = verify(req)
    key = team_key(req)
    if refused and key is None:
        return refused
    payer = who or key["install"]
    try:
        o = req.json()
    except ValueError:
        return error(400, "invalid_json", "The body isn't JSON.")
    questions, state = o.get("questions"), o.get("state")
    if not isinstance(questions, dict) or not 1 <= len(questions) <= (64 if clef else 50):
        return error(400, "invalid_parameter", "questions must hold 1 to %d questions." % (64 if clef else 50))
    if not isinstance(state, (str, dict, list)):
        return error(400, "invalid_parameter", "state must be text, a JSON object or a JSON array.")
    assets, images, audio = o.get("assets") or {}, o.get("images") or [], o.get("audio") or []
    if len(assets) > (4 if clef else 2) or len(images) > 4 or len(audio) > 4:
        return error(400, "payload_too_large", "Too many media: assets %d, images 4, audio 4 at most." % (4 if clef else 2))
    ev = Evidence()
    ev.value(None, state) if not isinstance(state, str) else ev.text(state)
    try:
        for a in assets.values():
            ev.text(media_text(base64.b64decode(a.get("data_base64") or "")))
        for u in images + audio:
            ev.text(media_text(data_url(u)[1]))
    except (ValueError, AttributeError) as e:
        return error(400, "invalid_parameter", "A medium couldn't be read: %s" % e)
    try:
        answers = {qid: answer(qid, q if isinstance(q, dict) else {}, ev) for qid, q in questions.items()}
    except ValueError as e:
        return error(400, "invalid_parameter", str(e))
    try:
        run, skipped = judge(o.get("actions") or [], questions, answers)
    except LookupError as e:
        return error(400, "invalid_actions", str(e.args[0]))
    tokens = math.ceil(len(req.body) / 4)
    cost = round(tokens * (0.1e-6 if clef else 0.3e-6), 8)
    own = req.headers.get("X-Sylatro-Own-Key")
    with LOCK:
        if not own:
            if STATE["spent"].get(payer, 0.0) + cost > ALLOWANCE_USD:
                return error(429, "clef_quota" if clef else "spend_cap", "The shared allowance is used up.")
            STATE["spent"][payer] = STATE["spent"].get(payer, 0.0) + cost
    return 200, {
        "model": "clef-omni" if clef else "jev",
        "answers": answers,
        "usage": {"input_tokens": tokens},
        "cost_usd": 0.0 if own else cost,
        "elapsed_ms": int((time.time() - started) * 1000),
        "actions_schema": "sylatro-actions/1",
        "actions": run,
        "skipped": skipped,
        "key": own.split("=", 1)[0] if own else "team",
    }


@route(HOSTS, "POST", r"/v1/jev")
def jev(req):
    return model_call(req, clef=False)


@route(HOSTS, "POST", r"/v1/clef")
def clef(req):
    return model_call(req, clef=True)


# `import backend` from another stand-in gets this module's state and functions, not a second copy.
_self = types.ModuleType(__name__)
_self.__dict__.update(globals())
sys.modules.setdefault(__name__, _self)
