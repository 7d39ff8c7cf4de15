"""Stand-in for the web hosts agents point schedules at (files.example): the manifest URLs a schedule polls
(`Schedules.poll`, with If-None-Match) and the files its `download` actions fetch. Written from the app's requests:
a file is put with PUT (as an agent publishes its manifest) and served by GET with a strong ETag (its SHA-256);
a GET whose If-None-Match names the current ETag gets 304. The files and the count of GETs per path are its state.
"""
import hashlib
from testnet import route

FILES = {}  # path -> (bytes, content type)
GETS = {}   # path -> {"200": n, "304": n}

HOSTS = "files.example files.loopback.example"


@route(HOSTS, "PUT", r"/.+")
def put(req):
    FILES[req.path] = (req.body, req.headers.get("Content-Type") or "application/octet-stream")
    return 201, {"path": req.path, "etag": etag(req.body), "size": len(req.body)}


@route(HOSTS, "DELETE", r"/.+")
def delete(req):
    return (200, {"deleted": req.path}) if FILES.pop(req.path, None) is not None else (404, {"error": "not_found"})


@route(HOSTS, "GET", r"/_stats/(.+)")
def stats(req):
    return 200, GETS.get("/" + req.match.group(1), {"200": 0, "304": 0})


@route(HOSTS, "GET", r"/.+")
def get(req):
    if req.path not in FILES:
        return 404, {"error": "not_found", "path": req.path}
    body, ctype = FILES[req.path]
    tag = etag(body)
    counts = GETS.setdefault(req.path, {"200": 0, "304": 0})
    asked = [t.strip() for t in (req.headers.get("If-None-Match") or "").split(",")]
    if tag in asked or "*" in asked:
        counts["304"] += 1
        return 304, b"", {"ETag": tag}
    counts["200"] += 1
    return 200, body, {"ETag": tag, "Content-Type": ctype}


def etag(body):
    return '"%s"' % hashlib.sha256(body).hexdigest()[:32]
