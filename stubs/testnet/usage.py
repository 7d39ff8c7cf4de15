"""Stand-in for the usage endpoint (sylatro.cc /api/usage), written from core/Usage.kt's request: one JSON POST of
{batch, app_version, counts{key: n}} at most once a day. Each batch is counted once (Usage resends the same batch id
until it is acknowledged); 200 acknowledges, 400 refuses a malformed body (Usage drops that batch too). GET /api/usage
gives the totals it has taken.
"""
import re, threading
from testnet import route

STATE = {"batches": {}, "totals": {}}  # batch id -> {app_version, counts}; key -> summed count
LOCK = threading.Lock()
KEY = re.compile(r"[a-z]+:[A-Za-z0-9 /_{}.:-]{1,120}")


@route("sylatro.cc", "POST", r"/api/usage")
def take(req):
    try:
        body = req.json()
        batch, version, counts = str(body["batch"]), int(body["app_version"]), dict(body["counts"])
    except (ValueError, KeyError, TypeError):
        return 400, {"error": "bad_request"}
    if not batch or any(not KEY.fullmatch(k) or not isinstance(v, int) or v < 0 for k, v in counts.items()):
        return 400, {"error": "bad_request"}
    with LOCK:
        if batch in STATE["batches"]:
            return 200, {"ok": True, "duplicate": True}
        STATE["batches"][batch] = {"app_version": version, "counts": counts}
        for k, v in counts.items():
            STATE["totals"][k] = STATE["totals"].get(k, 0) + v
    return 200, {"ok": True}


@route("sylatro.cc", "GET", r"/api/usage")
def totals(req):
    with LOCK:
        return 200, {"batches": len(STATE["batches"]), "totals": dict(STATE["totals"])}
