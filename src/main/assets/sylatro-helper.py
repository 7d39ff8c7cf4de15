#!/usr/bin/env python3
"""sylatro: call the Sylatro API on the owner's phone.

Save as ~/bin/sylatro and chmod +x. Settings come from the environment, else from an env file:
SYLATRO_ENV (default ~/.config/sylatro/env, then ~/.config/bridget/env) with lines
    SYLATRO_HOST=100.x.y.z
    SYLATRO_PORT=8765
    SYLATRO_KEY=<your key>
The older BRIDGET_* names work too. When the `tailscale` command is on PATH (Tailscale in userspace mode), calls go
through `tailscale nc`; otherwise straight to the phone. SYLATRO_DIRECT=1 forces the direct path.

Usage:
    sylatro GET /v1/health
    sylatro POST /v1/speaker/say '{"text":"Hello"}'
    sylatro POST /v1/speaker/play @song.mp3 --type audio/mpeg
    sylatro POST /v1/camera/snapshot '{"camera":"rear"}' --query raw=1 -o photo.jpg
    sylatro wait-interaction 12
Options: --query k=v (repeatable), --type CONTENT_TYPE, --idempotency-key KEY, -o FILE (write the body to FILE).
"""
import json
import os
import shutil
import socket
import subprocess
import sys
import time
import urllib.parse

NAMES = ("HOST", "PORT", "KEY")


def settings():
    """SYLATRO_*/BRIDGET_* from the environment, filled in from the env file."""
    conf = {}
    path = os.environ.get("SYLATRO_ENV") or os.environ.get("BRIDGET_ENV")
    candidates = [path] if path else [os.path.expanduser("~/.config/sylatro/env"),
                                      os.path.expanduser("~/.config/bridget/env")]
    for p in candidates:
        if p and os.path.isfile(p):
            for line in open(p, encoding="utf-8"):
                line = line.strip()
                if "=" in line and not line.startswith("#"):
                    k, v = line.split("=", 1)
                    conf[k.strip().replace("BRIDGET_", "SYLATRO_")] = v.strip().strip('"').strip("'")
            break
    for n in NAMES:
        for prefix in ("SYLATRO_", "BRIDGET_"):
            if os.environ.get(prefix + n):
                conf["SYLATRO_" + n] = os.environ[prefix + n]
                break
    missing = [n for n in NAMES if not conf.get("SYLATRO_" + n)]
    if missing:
        sys.exit("sylatro: set " + ", ".join("SYLATRO_" + n for n in missing) + " (see sylatro --help)")
    return conf["SYLATRO_HOST"], int(conf["SYLATRO_PORT"]), conf["SYLATRO_KEY"]


def exchange(host, port, raw, timeout):
    """Send one HTTP/1.0 request and return the whole response."""
    if shutil.which("tailscale") and not os.environ.get("SYLATRO_DIRECT"):
        p = subprocess.run(["tailscale", "nc", host, str(port)], input=raw, capture_output=True, timeout=timeout)
        if not p.stdout:
            sys.exit("sylatro: tailscale nc failed: " + p.stderr.decode(errors="replace").strip())
        return p.stdout
    with socket.create_connection((host, port), timeout=timeout) as s:
        s.sendall(raw)
        chunks = []
        while True:
            b = s.recv(65536)
            if not b:
                break
            chunks.append(b)
        return b"".join(chunks)


def request(method, path, body=b"", ctype=None, query=None, idem=None, timeout=90):
    """One API call; returns (status, headers, body bytes)."""
    host, port, key = settings()
    if not path.startswith("/"):
        path = "/v1/" + path
    if query:
        path += ("&" if "?" in path else "?") + urllib.parse.urlencode(query)
    head = [f"{method} {path} HTTP/1.0", f"Host: {host}:{port}", f"Authorization: Bearer {key}",
            "User-Agent: sylatro-helper", f"Content-Length: {len(body)}"]
    if body:
        head.append("Content-Type: " + (ctype or "application/json"))
    if idem:
        head.append("Idempotency-Key: " + idem)
    resp = exchange(host, port, ("\r\n".join(head) + "\r\n\r\n").encode() + body, timeout)
    top, _, rest = resp.partition(b"\r\n\r\n")
    lines = top.decode("iso-8859-1").split("\r\n")
    status = int(lines[0].split()[1])
    headers = {k.strip().lower(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:])}
    if headers.get("transfer-encoding", "").lower() == "chunked":
        out = b""
        while rest:
            size, _, rest = rest.partition(b"\r\n")
            n = int(size.split(b";")[0] or b"0", 16)
            if n == 0:
                break
            out, rest = out + rest[:n], rest[n + 2:]
        rest = out
    return status, headers, rest


def wait_interaction(iid, idem):
    """Wait for an answer, 55 s at a time, while the question is pending or only seen."""
    while True:
        status, _, body = request("GET", f"/v1/interactions/{iid}", query={"wait": "55"}, idem=idem)
        if status != 200:
            return status, body
        doc = json.loads(body or b"{}")
        if doc.get("status") not in ("pending", "seen"):
            return status, body
        time.sleep(1)


def main(argv):
    if not argv or argv[0] in ("-h", "--help"):
        print(__doc__)
        return 0
    args, query, ctype, idem, out = [], {}, None, None, None
    i = 0
    while i < len(argv):
        a = argv[i]
        if a == "--query":
            k, _, v = argv[i + 1].partition("=")
            query[k] = v
            i += 2
        elif a == "--type":
            ctype, i = argv[i + 1], i + 2
        elif a == "--idempotency-key":
            idem, i = argv[i + 1], i + 2
        elif a == "-o":
            out, i = argv[i + 1], i + 2
        else:
            args.append(a)
            i += 1
    if args[0] == "wait-interaction":
        status, body = wait_interaction(args[1], idem)
    else:
        method, path = args[0].upper(), args[1]
        data = args[2] if len(args) > 2 else ""
        if data.startswith("@"):
            body = open(data[1:], "rb").read()
        else:
            body = data.encode()
        status, _, body = request(method, path, body, ctype, query, idem)
    if out:
        open(out, "wb").write(body)
        print(f"{status}: {len(body)} bytes written to {out}")
    else:
        sys.stdout.buffer.write(body)
        if not body.endswith(b"\n"):
            sys.stdout.buffer.write(b"\n")
    return 0 if 200 <= status < 300 else 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
