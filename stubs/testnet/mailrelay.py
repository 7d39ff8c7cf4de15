"""Stand-in for the mail relay (mailrelay.example; the app also names it relay.example and fieldlink.example), written
from the requests alerts/AlertRelay sends: each phone is known by the bearer token it sends; it subscribes the owner's
address (a confirmation mail with a link goes to that address), reports the address and its state, drops it on
unsubscribe, and delivers the alert mails the phone posts for a confirmed address. The mails it "sends" are kept in
mailboxes, read with GET /mailbox?to=ADDRESS; the owner confirms by opening the mail's link and pressing Confirm
(GET then POST /confirm/CODE).
"""
import re, secrets, threading, time
from testnet import route

STATE = {"phones": {}, "codes": {}, "mailboxes": {}}  # token -> {email, state}; code -> token; address -> [mail]
LOCK = threading.Lock()
HOSTS = "mailrelay.example relay.example fieldlink.example"
ADDRESS = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")
SPACING_S = 300  # confirmation mails to one address at least five minutes apart


def token(req):
    auth = req.headers.get("Authorization") or ""
    return auth[len("Bearer "):] if auth.startswith("Bearer ") and len(auth) > len("Bearer ") else None


def deliver(to, subject, text, sender="alerts@mailrelay.example"):
    mail = {"from": sender, "to": to, "subject": subject, "text": text, "at": time.time()}
    STATE["mailboxes"].setdefault(to, []).append(mail)
    return mail


@route(HOSTS, "POST", r"/api/alerts/subscribe")
def subscribe(req):
    t = token(req)
    if t is None:
        return 401, {"error": "unauthorized"}
    email = str(req.json().get("email") or "").strip().lower()
    if not ADDRESS.fullmatch(email):
        return 422, {"error": "bad_email"}
    with LOCK:
        phone = STATE["phones"].get(t)
        if phone and phone["email"] == email and phone["state"] == "confirmed":
            return 200, {"state": "confirmed", "email": email}
        sent = [m["at"] for m in STATE["mailboxes"].get(email, []) if m.get("confirm")]
        if sent and time.time() - sent[-1] < SPACING_S:
            return 429, {"error": "rate_limited", "retry_after_s": int(SPACING_S - (time.time() - sent[-1]))}
        code = secrets.token_urlsafe(16)
        STATE["phones"][t] = {"email": email, "state": "pending", "code": code}
        STATE["codes"][code] = t
        link = "https://%s/confirm/%s" % (req.host, code)
        deliver(email, "Confirm your address for Sylatro alerts",
                "Tap the link and press Confirm to get Sylatro's alerts at this address:\n%s\n" % link)["confirm"] = link
    return 200, {"state": "pending", "email": email}


@route(HOSTS, "GET", r"/api/alerts/status")
def status(req):
    t = token(req)
    if t is None:
        return 401, {"error": "unauthorized"}
    with LOCK:
        phone = STATE["phones"].get(t)
    if not phone:
        return 200, {"state": "none", "email": None}
    return 200, {"state": phone["state"], "email": phone["email"]}


@route(HOSTS, "POST", r"/api/alerts/unsubscribe")
def unsubscribe(req):
    t = token(req)
    if t is None:
        return 401, {"error": "unauthorized"}
    with LOCK:
        phone = STATE["phones"].pop(t, None)
        if phone:
            STATE["codes"].pop(phone["code"], None)
    return 200, {"state": "none"}


@route(HOSTS, "POST", r"/api/alerts/send")
def send(req):
    t = token(req)
    if t is None:
        return 401, {"error": "unauthorized"}
    body = req.json()
    subject, text = str(body.get("subject") or ""), str(body.get("text") or "")
    if not subject or not text:
        return 400, {"error": "subject and text are required"}
    with LOCK:
        phone = STATE["phones"].get(t)
        if not phone or phone["state"] != "confirmed":
            return 410, {"error": "no_confirmed_address"}
        box = STATE["mailboxes"].get(phone["email"], [])
        key = body.get("idempotency")
        if key and any(m.get("idempotency") == key for m in box):
            return 200, {"sent": False, "duplicate": True}
        deliver(phone["email"], subject, text)["idempotency"] = key
    return 200, {"sent": True}


@route(HOSTS, "GET", r"/confirm/([A-Za-z0-9_-]+)")
def confirm_page(req):
    with LOCK:
        t = STATE["codes"].get(req.match.group(1))
        phone = STATE["phones"].get(t) if t else None
    if not phone:
        return 404, "This link is no longer valid."
    return 200, "Get Sylatro's alerts at %s? POST this page to confirm." % phone["email"]


@route(HOSTS, "POST", r"/confirm/([A-Za-z0-9_-]+)")
def confirm(req):
    with LOCK:
        t = STATE["codes"].get(req.match.group(1))
        phone = STATE["phones"].get(t) if t else None
        if not phone:
            return 404, "This link is no longer valid."
        phone["state"] = "confirmed"
    return 200, "Confirmed: Sylatro's alerts go to %s." % phone["email"]


@route(HOSTS, "GET", r"/mailbox")
def mailbox(req):
    with LOCK:
        return 200, {"mails": list(STATE["mailboxes"].get(req.query.get("to", "").lower(), []))}
