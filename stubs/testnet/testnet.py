#!/usr/bin/env python3
"""The test network's stand-in servers (README: Test network), run inside the namespace by run/netns.

Stands in for the remote servers and LAN devices the app reaches: each other module of this folder is one stand-in
(its top says for what) and registers its routes with `route`, or raw TCP/UDP services with `tcp`/`udp`; this file
runs them all. Host names come from run/hosts; each address that has routes gets HTTPS on 443 (a certificate for its
names, signed by a test CA made here at each start) and plain HTTP on 80. The program's JVM trusts that CA through
the trust store written beside it (run/jvm/bin/java passes it).

usage: testnet.py STATE_DIR    (writes ca.pem, truststore.p12, the servers' keys; serves until killed)
"""
import base64, glob, hashlib, http.server, importlib.util, json, os, re, socket, socketserver, ssl, subprocess
import sys, threading, traceback, urllib.parse

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
HOSTS = {}  # host name -> address, from run/hosts
for line in open(os.path.join(ROOT, "run", "hosts")):
    words = line.split("#")[0].split()
    for name in words[1:]:
        HOSTS[name] = words[0]

_routes = {}  # host name -> [(method, regex, fn)]
_raw = []     # (kind, address, port, fn, group)


def route(hosts, method, pattern):
    """Registers fn(req) for METHOD and a path regex (full match) on each of the space-separated host names.
    fn returns (status, body[, headers]): body a dict/list (JSON), str (text), bytes, or None when fn answered
    itself through req.handler (e.g. a WebSocket)."""
    def register(fn):
        for host in hosts.split():
            _routes.setdefault(host, []).append((method, re.compile(pattern), fn))
        return fn
    return register


def tcp(host, port, fn):
    """Serves fn(conn, peer) on host's address (or an address) and port, a thread per connection."""
    _raw.append(("tcp", HOSTS.get(host, host), port, fn, None))


def udp(host, port, fn, group=None):
    """Serves fn(data, peer, sock) for each datagram on host's address and port (group: a multicast group joined)."""
    _raw.append(("udp", HOSTS.get(host, host), port, fn, group))


class Request:
    def __init__(self, handler, host, match):
        self.handler, self.host, self.match = handler, host, match
        url = urllib.parse.urlsplit(handler.path)
        self.method, self.path = handler.command, url.path
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        n = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(n) if n else b""

    def json(self):
        return json.loads(self.body or b"{}")

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode()).items()}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_one(self):
        host = (self.headers.get("Host") or "").rsplit(":", 1)[0].strip("[]").lower()
        names = [host] + [n for n, a in HOSTS.items() if a == self.server.server_address[0]]
        found = None
        for name in names:
            for method, regex, fn in _routes.get(name, []):
                m = regex.fullmatch(urllib.parse.urlsplit(self.path).path)
                if m and method == self.command:
                    found = (name, m, fn)
                    break
            if found:
                break
        if not found:
            return self.send(404, {"error": "not_found", "path": self.path})
        name, m, fn = found
        try:
            out = fn(Request(self, name, m))
        except Exception as e:
            traceback.print_exc()
            out = (500, {"error": "stand_in_failed", "message": str(e)})
        if out is not None:
            self.send(*out)

    def send(self, status, body, headers=None):
        ctype = "application/octet-stream"
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body).encode(), "application/json"
        elif isinstance(body, str):
            body, ctype = body.encode(), "text/plain; charset=utf-8"
        self.send_response(status)
        headers = dict(headers or {})
        headers.setdefault("Content-Type", ctype)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body or b"")))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body or b"")

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = handle_one

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host") if hasattr(self, "headers") else "-", fmt % args))


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def server_bind(self):
        socketserver.TCPServer.server_bind(self)  # no name lookup of the address


def certificate(state, addr, names):
    """A key and certificate for names (and addr) signed by the test CA."""
    base = os.path.join(state, addr)
    ext = base + ".ext"
    with open(ext, "w") as f:
        f.write("subjectAltName=" + ",".join(["DNS:" + n for n in names] + ["IP:" + addr]) + "\n")
    run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", base + ".key", "-out", base + ".csr",
        "-subj", "/CN=" + names[0])
    run("openssl", "x509", "-req", "-in", base + ".csr", "-CA", os.path.join(state, "ca.pem"),
        "-CAkey", os.path.join(state, "ca.key"), "-CAcreateserial", "-days", "30", "-sha256",
        "-extfile", ext, "-out", base + ".pem")
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(base + ".pem", base + ".key")
    return ctx


def run(*cmd):
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def serve_raw(kind, addr, port, fn, group):
    if kind == "tcp":
        srv = socket.create_server((addr, port), family=socket.AF_INET6 if ":" in addr else socket.AF_INET)
        while True:
            conn, peer = srv.accept()
            threading.Thread(target=lambda c=conn, p=peer: (fn(c, p), c.close()), daemon=True).start()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    if group:
        sock.bind(("", port))
        sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, socket.inet_aton(group) + socket.inet_aton(addr))
    else:
        sock.bind((addr, port))
    while True:
        data, peer = sock.recvfrom(65535)
        try:
            fn(data, peer, sock)
        except Exception:
            traceback.print_exc()


def main(state):
    os.makedirs(state, exist_ok=True)
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", os.path.join(state, "ca.key"),
        "-out", os.path.join(state, "ca.pem"), "-days", "30", "-subj", "/CN=Sylatro test network CA")
    store = os.path.join(state, "truststore.p12")
    if os.path.exists(store):
        os.remove(store)
    run("keytool", "-importcert", "-noprompt", "-alias", "testnet-ca", "-file", os.path.join(state, "ca.pem"),
        "-keystore", store, "-storetype", "PKCS12", "-storepass", "testnet")
    os.chmod(store, 0o644)
    here = os.path.dirname(os.path.abspath(__file__))
    sys.path.insert(0, here)
    sys.modules.setdefault("testnet", sys.modules[__name__])
    for path in sorted(glob.glob(os.path.join(here, "*.py"))):
        name = os.path.basename(path)[:-3]
        if name != "testnet":
            spec = importlib.util.spec_from_file_location(name, path)
            spec.loader.exec_module(importlib.util.module_from_spec(spec))
    addresses = {}
    for host in _routes:
        addresses.setdefault(HOSTS[host], [])
    for name, addr in HOSTS.items():
        if addr in addresses:
            addresses[addr].append(name)
    threads = []
    for addr, names in addresses.items():
        plain = Server((addr, 80), Handler)
        secure = Server((addr, 443), Handler)
        secure.socket = certificate(state, addr, names).wrap_socket(secure.socket, server_side=True)
        threads += [threading.Thread(target=s.serve_forever, daemon=True) for s in (plain, secure)]
    threads += [threading.Thread(target=serve_raw, args=r, daemon=True) for r in _raw]
    for t in threads:
        t.start()
    print("testnet: serving", ", ".join(sorted(_routes)), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1])
