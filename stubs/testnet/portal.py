"""Stand-in for the portal relay (relay.example `/v1/watch/*`) behind the owner's web portal, written from the app's
requests (remoteview/RemoteView), not from the real service.

A phone is known by its install id (`X-Sylatro-Install`, signed requests). It asks for a one-time link code
(`/v1/watch/link-code`); the person finishes linking on the page (here `POST /v1/portal/link {code, email}`), and the
phone's next `/v1/watch/events` learns it is linked (`linked`, `email`). Linked phones post their events, status and
device inventory there, turn the pet-monitor backend on or off (`/v1/watch/applets/backend`), post pet summaries and
answer the page's photo requests (`/v1/watch/dog`), and unlink (`/v1/watch/unlink`). The page asks a photo with
`POST /v1/portal/capture {email}` (handed to the phone as `dog_control.capture` in its next watch reply) and reads its
phones with `GET /v1/portal/phones?email=`.
The team backend's install registration, which the portal's signed calls need first, is backend.py's.
"""
import base64, secrets, threading, time
from testnet import route

STATE = {"phones": {}, "codes": {}}
LOCK = threading.Lock()


def now():
    return int(time.time() * 1000)


def phone(req):
    """The calling phone's record, or None when the request is not signed by an install key."""
    install = req.headers.get("X-Sylatro-Install", "")
    if not install.startswith("bgi_") or "s=" not in req.headers.get("X-Sylatro-Signature", ""):
        return None
    return STATE["phones"].setdefault(install, {
        "install": install, "email": None, "events": [], "status": None, "inventory": None, "name": None,
        "dog": {"enabled": False, "enabled_at": 0, "summaries": []}, "capture": None, "captures": []})


def reply(p, out):
    """A watch reply: the link state, and a pending photo request for a phone whose backend is on."""
    out["linked"] = p["email"] is not None
    if p["email"]:
        out["email"] = p["email"]
    if p["capture"] and p["dog"]["enabled"] and p["capture"]["expires_at"] > now():
        out["dog_control"] = {"capture": p["capture"]}
    return 200, out


def signed(fn):
    def handle(req):
        p = phone(req)
        if p is None:
            return 401, {"error": "unauthorized", "message": "Signed install requests only."}
        with LOCK:
            return fn(req, p)
    return handle


@route("relay.example", "POST", r"/v1/watch/link-code")
@signed
def link_code(req, p):
    body = req.json()
    p["name"] = body.get("phone_name")
    code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
    expires = now() + 10 * 60 * 1000
    STATE["codes"][code] = {"install": p["install"], "expires_at": expires, "email": body.get("email")}
    return 200, {"code": code, "url": "https://portal.example/myapps?code=" + code, "expires_at": expires}


@route("relay.example", "POST", r"/v1/watch/events")
@signed
def events(req, p):
    body = req.json()
    if p["email"] is not None:
        p["events"] += body.get("events", [])
        if "status" in body:
            p["status"] = body["status"]
        if "device_inventory" in body:
            p["inventory"] = body["device_inventory"]
    return reply(p, {"accepted": len(body.get("events", [])) if p["email"] else 0})


@route("relay.example", "POST", r"/v1/watch/applets/backend")
@signed
def backend(req, p):
    body = req.json()
    if body.get("applet") != "dog":
        return 404, {"error": "unknown_applet"}
    if not body.get("enabled"):
        p["dog"] = {"enabled": False, "enabled_at": 0, "summaries": []}
        p["capture"], p["captures"] = None, []
        return reply(p, {"enabled": False, "deleted": True})
    if p["email"] is None:
        return 409, {"error": "not_linked", "message": "Link this phone to your account first."}
    p["dog"].update(enabled=True, enabled_at=max(int(body.get("since", 0)), p["dog"]["enabled_at"]))
    return reply(p, {"enabled": True, "enabled_at": p["dog"]["enabled_at"]})


@route("relay.example", "POST", r"/v1/watch/dog")
@signed
def dog(req, p):
    body = req.json()
    if p["email"] is None or not p["dog"]["enabled"]:
        return reply(p, {"stored": False})
    if "capture_id" in body:
        if p["capture"] and p["capture"]["id"] == body["capture_id"]:
            p["capture"] = None
        p["captures"].append({k: body.get(k) for k in ("capture_id", "photo_at", "capture_error")}
                             | {"photo_bytes": len(base64.b64decode(body.get("photo", "")))})
    else:
        p["dog"]["summaries"].append(body.get("dog"))
    return reply(p, {"stored": True})


@route("relay.example", "POST", r"/v1/watch/unlink")
@signed
def unlink(req, p):
    p.update(email=None, events=[], status=None, inventory=None, capture=None, captures=[])
    p["dog"] = {"enabled": False, "enabled_at": 0, "summaries": []}
    return 200, {"linked": False}


@route("relay.example", "POST", r"/v1/portal/link")
def link(req):
    body = req.json()
    with LOCK:
        code = STATE["codes"].pop(str(body.get("code", "")).upper(), None)
        if not code or code["expires_at"] <= now() or not body.get("email"):
            return 404, {"error": "unknown_code"}
        p = STATE["phones"][code["install"]]
        p["email"] = body["email"].strip().lower()
    return 200, {"linked": True, "phone_name": p["name"]}


@route("relay.example", "POST", r"/v1/portal/capture")
def capture(req):
    email = str(req.json().get("email", "")).lower()
    with LOCK:
        asked = []
        for p in STATE["phones"].values():
            if p["email"] == email and p["dog"]["enabled"]:
                p["capture"] = {"id": "cap_" + secrets.token_hex(8), "created_at": now(),
                                "expires_at": now() + 120_000}
                asked.append(p["capture"]["id"])
    return (200, {"captures": asked}) if asked else (404, {"error": "no_phone_with_backend"})


@route("relay.example", "GET", r"/v1/portal/phones")
def phones(req):
    email = req.query.get("email", "").lower()
    with LOCK:
        return 200, {"phones": [{k: p[k] for k in ("name", "events", "status", "inventory", "dog", "captures")}
                                for p in STATE["phones"].values() if p["email"] == email]}
