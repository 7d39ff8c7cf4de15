"""Stand-in for the phone's own ADB daemon (adbd) with Wireless debugging on, on the phone's loopback (127.0.0.1
inside the test network). Written from the app's ADB client (adb/AdbClient through the libadb-android stand-in in
stubs/io/github/muntashirakon/adb) and the commands adb/AdbGrants, adb/SuperPowers and update/InstallViaAdb send,
not from adbd's source.

- Pairing port (PAIRING_PORT): the client's simplified pairing ("PAIR", the code, its adb public key, one per
  line): "OK" and the key is trusted when the code is the one the Wireless-debugging dialog shows, "FAIL" otherwise.
- Connect port (CONNECT_PORT, and 5555 as after `adb tcpip 5555`): ADB's message protocol (CNXN, AUTH with the RSA
  token signature checked against the trusted keys, OPEN/OKAY/WRTE/CLSE); `shell:` and `exec:` streams run a small
  shell over the device state below: `pm grant|revoke`, `appops set|get` (and `cmd appops set`),
  `settings put|get|delete`, `cmd notification allow_listener|disallow_listener|allow_dnd|disallow_dnd`,
  `dumpsys deviceidle whitelist [+|-pkg]`, `echo`, `true`, `exit`, `rm`, `head -c N > file` (stdin), `stat -c %s`,
  `sha256sum`, `cat`; other commands answer "not found" (127).
- System port (SYSTEM_PORT): the phone's side of the daemon, for the Android host (stubs/testhost/AdbDaemon.kt): on
  "hello" (the phone starting) the device state is reset and a new pairing code made; the daemon then tells it the
  mDNS services it offers (so the app's discovery finds the ports), the code its dialog shows, and each change a
  command makes to Android's state, one JSON line each, waiting for the host's "ok" before the command answers; the
  host also answers `settings get` from Android's own settings.

State: trusted keys, the pairing code, settings, app ops, permissions, the device-idle allow-list, notification
listeners, Do Not Disturb access, files written under /data/local/tmp, and the commands run (logcat shows them).
"""
import base64, hashlib, json, os, random, re, shlex, socket, struct, threading, time
from testnet import tcp

PAIRING_PORT = 37119
CONNECT_PORT = 37121
SYSTEM_PORT = 5039
LOCK = threading.RLock()
STATE = {}
HOST = {"conn": None, "file": None}


def reset():
    with LOCK:
        STATE.clear()
        STATE.update(keys=set(), code="%06d" % random.randint(0, 999999), settings={"global": {}, "secure": {}, "system": {}},
                     appops={}, permissions=set(), deviceidle=set(), listeners=set(), dnd=set(), files={}, log=[])


reset()


# -- the phone's side (the Android host) --------------------------------------------------------------------------

def to_host(change):
    """Sends one line to the attached host and returns its JSON answer (None when no host is attached)."""
    with LOCK:
        conn, f = HOST["conn"], HOST["file"]
        if conn is None:
            return None
        try:
            conn.sendall((json.dumps(change) + "\n").encode())
            line = f.readline()
            if not line:
                raise OSError("host gone")
            return json.loads(line)
        except (OSError, ValueError):
            HOST["conn"] = HOST["file"] = None
            return None


def system(conn, peer):
    f = conn.makefile("r")
    if f.readline().strip() != "hello":
        return
    with LOCK:
        old = HOST["conn"]
        if old is not None:
            try:
                old.close()
            except OSError:
                pass
        reset()
        HOST["conn"], HOST["file"] = conn, f
        to_host({"kind": "service", "type": "adb-tls-pairing", "port": PAIRING_PORT})
        to_host({"kind": "service", "type": "adb-tls-connect", "port": CONNECT_PORT})
        to_host({"kind": "code", "code": STATE["code"]})
    # The host keeps the connection; its answers are read by to_host under the lock.
    while HOST["conn"] is conn:
        time.sleep(0.5)


# -- pairing ------------------------------------------------------------------------------------------------------

def pairing(conn, peer):
    f = conn.makefile("rb")
    if f.readline().strip() != b"PAIR":
        return
    code = f.readline().strip().decode()
    key = f.readline().strip().decode().split(" ")[0]
    with LOCK:
        ok = code == STATE["code"] and parse_key(key) is not None
        if ok:
            STATE["keys"].add(key)
    conn.sendall(b"OK\n" if ok else b"FAIL\n")


def parse_key(b64):
    """(n, e) of an adb public key (the mincrypt RSAPublicKey struct, base64), or None."""
    try:
        raw = base64.b64decode(b64)
        words = struct.unpack_from("<I", raw, 0)[0]
        n = int.from_bytes(raw[8:8 + 4 * words], "little")
        e = struct.unpack_from("<I", raw, 8 + 8 * words)[0]
        return n, e
    except Exception:
        return None


SHA1_PREFIX = bytes([0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14])


def signed_by_trusted(token, sig):
    with LOCK:
        keys = list(STATE["keys"])
    for k in keys:
        n, e = parse_key(k)
        size = (n.bit_length() + 7) // 8
        em = pow(int.from_bytes(sig, "big"), e, n).to_bytes(size, "big")
        want = b"\x00\x01" + b"\xff" * (size - 3 - len(SHA1_PREFIX) - len(token)) + b"\x00" + SHA1_PREFIX + token
        if em == want:
            return True
    return False


# -- the ADB protocol ---------------------------------------------------------------------------------------------

A_CNXN, A_AUTH, A_OPEN, A_OKAY, A_CLSE, A_WRTE = 0x4e584e43, 0x48545541, 0x4e45504f, 0x59414b4f, 0x45534c43, 0x45545257
MAX_PAYLOAD = 256 * 1024


class Link:
    def __init__(self, conn):
        self.conn, self.f = conn, conn.makefile("rb")
        self.wlock = threading.Lock()
        self.streams = {}  # local id -> Stream
        self.next_id = 1

    def send(self, cmd, a0, a1, data=b""):
        header = struct.pack("<6I", cmd, a0, a1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff)
        with self.wlock:
            self.conn.sendall(header + data)

    def read(self):
        header = self.f.read(24)
        if len(header) < 24:
            raise EOFError
        cmd, a0, a1, n, _, magic = struct.unpack("<6I", header)
        if magic != cmd ^ 0xffffffff or n > MAX_PAYLOAD:
            raise EOFError
        data = self.f.read(n)
        if len(data) < n:
            raise EOFError
        return cmd, a0, a1, data


class Stream:
    """One open service: its stdin arrives through feed, its output leaves as WRTEs (one in flight)."""

    def __init__(self, link, local, remote, service):
        self.link, self.local, self.remote, self.service = link, local, remote, service
        self.stdin = bytearray()
        self.cond = threading.Condition()
        self.closed = False
        self.can_write = threading.Event()
        self.can_write.set()

    def feed(self, data):
        with self.cond:
            self.stdin += data
            self.cond.notify_all()

    def read_stdin(self, n):
        with self.cond:
            while len(self.stdin) < n and not self.closed:
                self.cond.wait(0.25)
            out = bytes(self.stdin[:n])
            del self.stdin[:n]
            return out

    def write(self, data):
        for i in range(0, len(data), 64 * 1024):
            if not self.can_write.wait(10) or self.closed:
                return
            self.can_write.clear()
            self.link.send(A_WRTE, self.local, self.remote, data[i:i + 64 * 1024])

    def run(self):
        try:
            if self.service.startswith("shell:"):
                script = self.service[len("shell:"):]
                m = re.fullmatch(r'\( (.*)\n\) 2>&1; __r=\$\?; echo; echo "([^"$]*)\$__r"', script, re.S)
                if m:
                    out, rc = run_script(m.group(1), self)
                    self.write((out + "\n" + m.group(2) + str(rc) + "\n").encode())
                else:
                    out, rc = run_script(script, self)
                    self.write(out.encode())
            elif self.service.startswith("exec:"):
                out, rc = run_script(self.service[len("exec:"):], self)
                self.write(out.encode())
        finally:
            self.close()

    def close(self):
        if not self.closed:
            self.closed = True
            with self.cond:
                self.cond.notify_all()
            try:
                self.link.send(A_CLSE, self.local, self.remote)
            except OSError:
                pass


def adb(conn, peer):
    link = Link(conn)
    token = None
    try:
        while True:
            cmd, a0, a1, data = link.read()
            if cmd == A_CNXN:
                token = os.urandom(20)
                link.send(A_AUTH, 1, 0, token)
            elif cmd == A_AUTH and a0 == 2 and token is not None:
                if signed_by_trusted(token, data):
                    link.send(A_CNXN, 0x01000001, MAX_PAYLOAD, b"device::ro.product.name=sylatro_phone;features=shell_v2\x00")
                    token = "connected"
                else:
                    token = os.urandom(20)
                    link.send(A_AUTH, 1, 0, token)
            elif cmd == A_AUTH and a0 == 3:
                # A key that was never paired: Wireless debugging asks for pairing, it shows no prompt.
                token = os.urandom(20)
                link.send(A_AUTH, 1, 0, token)
            elif token != "connected":
                return
            elif cmd == A_OPEN:
                local = link.next_id
                link.next_id += 1
                s = Stream(link, local, a0, data.rstrip(b"\x00").decode())
                link.streams[local] = s
                link.send(A_OKAY, local, a0)
                threading.Thread(target=s.run, daemon=True).start()
            elif cmd == A_WRTE:
                s = link.streams.get(a1)
                if s:
                    s.feed(data)
                    link.send(A_OKAY, a1, a0)
            elif cmd == A_OKAY:
                s = link.streams.get(a1)
                if s:
                    s.can_write.set()
            elif cmd == A_CLSE:
                s = link.streams.pop(a1, None)
                if s:
                    s.closed = True
                    s.can_write.set()
                    with s.cond:
                        s.cond.notify_all()
    except (EOFError, OSError):
        pass


# -- the shell ----------------------------------------------------------------------------------------------------

def split_commands(script):
    """Commands of a script as token lists, with the operator before each (';', '&&', '||', '&')."""
    lex = shlex.shlex(script.replace("\n", " ; "), posix=True, punctuation_chars=";&|>")
    lex.whitespace_split = True
    out, cur, op = [], [], ";"
    for t in lex:
        if t in (";", "&&", "||", "&"):
            if cur:
                out.append((op, cur))
            cur, op = [], t
        else:
            cur.append(t)
    if cur:
        out.append((op, cur))
    return out


def run_script(script, stream=None):
    out, rc = [], 0
    for op, argv in split_commands(script):
        if (op == "&&" and rc != 0) or (op == "||" and rc == 0):
            continue
        with LOCK:
            STATE["log"].append(" ".join(argv))
        text, rc = run(argv, stream)
        out.append(text)
        if argv[0] == "exit":
            break
    return "".join(out), rc


def appop_name(op):
    return op if op.startswith("android:") else "android:" + op.lower()


def change(c):
    """Applies a change to Android's state through the host, waiting until it holds."""
    to_host(c)


def run(argv, stream):
    redirect = None
    if ">" in argv:
        i = argv.index(">")
        redirect, argv = argv[i + 1] if i + 1 < len(argv) else None, argv[:i]
    a = argv + [""] * 6
    cmd = argv[0]
    if cmd == "cmd" and a[1] == "appops":
        argv, a, cmd = argv[1:], a[1:], "appops"
    if cmd in ("true", ":"):
        return "", 0
    if cmd == "exit":
        return "", int(a[1] or 0)
    if cmd == "echo":
        return " ".join(argv[1:]) + "\n", 0
    if cmd == "pm" and a[1] in ("grant", "revoke"):
        with LOCK:
            (STATE["permissions"].add if a[1] == "grant" else STATE["permissions"].discard)((a[2], a[3]))
        change({"kind": "permission", "package": a[2], "permission": a[3], "granted": a[1] == "grant"})
        return "", 0
    if cmd == "appops" and a[1] == "set" and a[4]:
        op = appop_name(a[3])
        with LOCK:
            STATE["appops"][(a[2], op)] = a[4]
        change({"kind": "appop", "package": a[2], "op": op, "mode": a[4]})
        return "", 0
    if cmd == "appops" and a[1] == "get":
        with LOCK:
            mode = STATE["appops"].get((a[2], appop_name(a[3])), "default")
        return "%s: %s\n" % (a[3], mode), 0
    if cmd == "settings" and a[2] in STATE["settings"]:
        ns, key = a[2], a[3]
        if a[1] == "put":
            with LOCK:
                STATE["settings"][ns][key] = a[4]
            change({"kind": "setting", "namespace": ns, "key": key, "value": a[4]})
            return "", 0
        if a[1] == "delete":
            with LOCK:
                STATE["settings"][ns].pop(key, None)
            change({"kind": "setting", "namespace": ns, "key": key, "value": None})
            return "Deleted 1 rows\n", 0
        if a[1] == "get":
            answer = to_host({"kind": "get", "namespace": ns, "key": key})
            value = answer.get("value") if answer else STATE["settings"][ns].get(key)
            return ("null" if value is None else str(value)) + "\n", 0
    if cmd == "cmd" and a[1] == "notification" and a[2] in ("allow_listener", "disallow_listener", "allow_dnd", "disallow_dnd"):
        which = "listeners" if a[2].endswith("listener") else "dnd"
        on = a[2].startswith("allow")
        with LOCK:
            (STATE[which].add if on else STATE[which].discard)(a[3])
        change({"kind": "listener" if which == "listeners" else "dnd", "name": a[3], "on": on})
        return "", 0
    if cmd == "dumpsys" and a[1] == "deviceidle" and a[2] == "whitelist":
        if not a[3]:
            with LOCK:
                return "".join("user,%s,0\n" % p for p in sorted(STATE["deviceidle"])), 0
        pkg, on = a[3][1:], a[3][0] == "+"
        with LOCK:
            (STATE["deviceidle"].add if on else STATE["deviceidle"].discard)(pkg)
        change({"kind": "deviceidle", "package": pkg, "on": on})
        return ("Added: " if on else "Removed: ") + pkg + "\n", 0
    if cmd == "rm":
        with LOCK:
            for p in argv[1:]:
                STATE["files"].pop(p, None)
        return "", 0
    if cmd == "head" and a[1] == "-c" and redirect:
        data = stream.read_stdin(int(a[2])) if stream else b""
        with LOCK:
            STATE["files"][redirect] = data
        return "", 0
    if cmd == "stat" and a[1] == "-c" and a[2] == "%s":
        with LOCK:
            data = STATE["files"].get(a[3])
        return ("%d\n" % len(data), 0) if data is not None else ("stat: '%s': No such file or directory\n" % a[3], 1)
    if cmd == "sha256sum":
        with LOCK:
            data = STATE["files"].get(a[1])
        return ("%s  %s\n" % (hashlib.sha256(data).hexdigest(), a[1]), 0) if data is not None else \
            ("sha256sum: %s: No such file or directory\n" % a[1], 1)
    if cmd == "cat":
        with LOCK:
            data = STATE["files"].get(a[1])
        return (data.decode(errors="replace"), 0) if data is not None else ("cat: %s: No such file or directory\n" % a[1], 1)
    if cmd == "logcat":
        with LOCK:
            return "".join("I adbd    : shell: %s\n" % line for line in STATE["log"][-1000:]), 0
    return "/system/bin/sh: %s: inaccessible or not found\n" % cmd, 127


tcp("127.0.0.1", PAIRING_PORT, pairing)
tcp("127.0.0.1", CONNECT_PORT, adb)
tcp("127.0.0.1", 5555, adb)
tcp("127.0.0.1", SYSTEM_PORT, system)
