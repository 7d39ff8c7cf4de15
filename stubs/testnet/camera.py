"""Stand-in for a Tapo/ONVIF pan-tilt camera on the phone's LAN (camera.lan): a plain device stand-in written from
the requests the app sends (lancamera/: Onvif, CameraProbe, CameraRtsp, RtspFrame, TapoTalk; lan/: LanDiscovery).

- ONVIF SOAP on http://camera.lan:2020/onvif/service, WS-Security UsernameToken digest checked against the camera
  account: GetSystemDateAndTime, GetDeviceInformation, GetProfiles, GetNodes, GetConfigurationOptions, GetStatus,
  RelativeMove, AbsoluteMove, Stop. The pan/tilt position (ONVIF's -1..1 generic space) is kept and moved.
- RTSP on 554 (/stream1, /stream2): OPTIONS, DESCRIBE (digest auth; the ONVIF backchannel with its Require header),
  SETUP (TCP interleaved only), PLAY, which streams a small RTP stream on the set-up channels (real H.264, Baseline
  160x90 pictures of raw I_PCM macroblocks made at start, SPS/PPS also in the SDP; and a PCMA tone), GET_PARAMETER,
  TEARDOWN; audio sent on a backchannel is counted.
- The Tapo talk port 8800: POST /stream with a digest challenge on the cloud password's SHA-256 (encrypt_type 3),
  then the multipart talk session: a talk request gets a session id, audio/mp2t parts are counted and the last audio
  PES's timestamp (90 kHz) is kept.
- Discovery: the TP-Link UDP probe on 20002 (answered with the camera's type and model) and ONVIF WS-Discovery on
  239.255.255.250:3702 (a ProbeMatch naming the ONVIF address).
For the tests, GET http://camera.lan/standin/state gives its state (position, counts of what it was asked).
"""
import base64, hashlib, json, math, os, re, socket, struct, threading, time, uuid
import xml.etree.ElementTree as ET
from testnet import route, tcp, udp, HOSTS, Handler

HOST = "camera.lan"
ADDR = HOSTS[HOST]
STATE = {
    "username": "tapocam", "password": "camera-pass",    # the Camera Account (ONVIF and RTSP)
    "cloud_password": "cloud-pass",                        # the owner's TP-Link cloud password (talk port)
    "model": "C210", "firmware": "1.3.11 Build 231012 Rel.36707n", "serial": "2241A7E10031",
    "pan": 0.0, "tilt": 0.0, "moving": False,
    "moves": 0, "stops": 0, "describes": 0, "plays": 0,
    "backchannel_bytes": 0, "talk_sessions": 0, "talk_ts_packets": 0, "talk_last_pts": None,
}
LOCK = threading.Lock()

S = "http://www.w3.org/2003/05/soap-envelope"
TDS = "http://www.onvif.org/ver10/device/wsdl"
TRT = "http://www.onvif.org/ver10/media/wsdl"
PTZ = "http://www.onvif.org/ver20/ptz/wsdl"
TT = "http://www.onvif.org/ver10/schema"
WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
POSITION = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace"
TRANSLATION = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace"
PROFILES = [("profile_1", "mainStream", 1920, 1080), ("profile_2", "minorStream", 640, 360)]


# ---- ONVIF ---------------------------------------------------------------------------------------------------------

def envelope(body, status=200):
    return status, ('<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="%s" xmlns:tds="%s" xmlns:trt="%s" '
                    'xmlns:tptz="%s" xmlns:tt="%s"><s:Body>%s</s:Body></s:Envelope>' % (S, TDS, TRT, PTZ, TT, body)
                    ).encode(), {"Content-Type": "application/soap+xml; charset=utf-8"}


def fault(code, reason, status=400):
    return envelope('<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>%s</s:Value></s:Subcode>'
                    '</s:Code><s:Reason><s:Text xml:lang="en">%s</s:Text></s:Reason></s:Fault>' % (code, reason), status)


def authenticated(root):
    """The UsernameToken's PasswordDigest: Base64(SHA-1(nonce + created + password)) for the camera account."""
    token = root.find(".//{%s}UsernameToken" % WSSE)
    if token is None:
        return False
    user = token.findtext("{%s}Username" % WSSE) or ""
    digest = token.findtext("{%s}Password" % WSSE) or ""
    nonce = base64.b64decode(token.findtext("{%s}Nonce" % WSSE) or "")
    created = token.findtext("{%s}Created" % WSU) or ""
    expected = base64.b64encode(hashlib.sha1(nonce + created.encode() + STATE["password"].encode()).digest()).decode()
    return user == STATE["username"] and digest == expected


def ranges(tag, uri, x=(-1.0, 1.0), y=(-1.0, 1.0)):
    return ('<tt:%s><tt:URI>%s</tt:URI><tt:XRange><tt:Min>%s</tt:Min><tt:Max>%s</tt:Max></tt:XRange><tt:YRange>'
            '<tt:Min>%s</tt:Min><tt:Max>%s</tt:Max></tt:YRange></tt:%s>' % (tag, uri, x[0], x[1], y[0], y[1], tag))


SPACES = (ranges("AbsolutePanTiltPositionSpace", POSITION) + ranges("RelativePanTiltTranslationSpace", TRANSLATION)
          + '<tt:ContinuousPanTiltVelocitySpace><tt:URI>http://www.onvif.org/ver10/tptz/PanTiltSpaces/'
            'VelocityGenericSpace</tt:URI><tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange><tt:YRange>'
            '<tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:YRange></tt:ContinuousPanTiltVelocitySpace>')


def profile_xml(token, name, width, height):
    return ('<trt:Profiles token="%s" fixed="true"><tt:Name>%s</tt:Name>'
            '<tt:VideoSourceConfiguration token="vsconf"><tt:Name>VideoSourceConfig</tt:Name><tt:UseCount>2</tt:UseCount>'
            '<tt:SourceToken>vsrc</tt:SourceToken><tt:Bounds x="0" y="0" width="1920" height="1080"/></tt:VideoSourceConfiguration>'
            '<tt:AudioSourceConfiguration token="asconf"><tt:Name>AudioSourceConfig</tt:Name><tt:UseCount>2</tt:UseCount>'
            '<tt:SourceToken>asrc</tt:SourceToken></tt:AudioSourceConfiguration>'
            '<tt:VideoEncoderConfiguration token="venc_%s"><tt:Name>VideoEncoder_%s</tt:Name><tt:UseCount>1</tt:UseCount>'
            '<tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>%d</tt:Width><tt:Height>%d</tt:Height></tt:Resolution>'
            '</tt:VideoEncoderConfiguration>'
            '<tt:AudioEncoderConfiguration token="aenc"><tt:Name>AudioEncoder</tt:Name><tt:UseCount>2</tt:UseCount>'
            '<tt:Encoding>G711</tt:Encoding><tt:Bitrate>64</tt:Bitrate><tt:SampleRate>8</tt:SampleRate></tt:AudioEncoderConfiguration>'
            '<tt:PTZConfiguration token="PTZConfigurationToken"><tt:Name>PTZConfig</tt:Name><tt:UseCount>2</tt:UseCount>'
            '<tt:NodeToken>PTZNodeToken</tt:NodeToken>'
            '<tt:DefaultAbsolutePantTiltPositionSpace>%s</tt:DefaultAbsolutePantTiltPositionSpace>'
            '<tt:DefaultRelativePanTiltTranslationSpace>%s</tt:DefaultRelativePanTiltTranslationSpace>'
            '</tt:PTZConfiguration></trt:Profiles>' % (token, name, token, token, width, height, POSITION, TRANSLATION))


def clamp(v):
    return max(-1.0, min(1.0, v))


def pan_tilt(op):
    el = op.find(".//{%s}PanTilt" % TT)
    if el is None:
        raise ValueError("no PanTilt")
    x, y = float(el.get("x")), float(el.get("y"))
    if not (math.isfinite(x) and math.isfinite(y)):
        raise ValueError("not finite")
    return el.get("space") or "", x, y


def profile_of(op, ns):
    token = op.findtext("{%s}ProfileToken" % ns)
    if token not in [p[0] for p in PROFILES]:
        raise LookupError(token)
    return token


@route(HOST, "POST", r"/onvif/(service|device_service)")
def onvif(req):
    try:
        root = ET.fromstring(req.body)
    except ET.ParseError:
        return fault("ter:WellFormed", "Malformed SOAP request")
    body = root.find("{%s}Body" % S)
    if body is None or len(body) == 0:
        return fault("ter:WellFormed", "No SOAP body")
    op = body[0]
    ns, name = op.tag[1:].split("}", 1) if op.tag.startswith("{") else ("", op.tag)
    if name == "GetSystemDateAndTime":  # answered without credentials, as ONVIF devices do
        t = time.gmtime()
        return envelope('<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>'
                        '<tt:UTCDateTime><tt:Time><tt:Hour>%d</tt:Hour><tt:Minute>%d</tt:Minute><tt:Second>%d</tt:Second></tt:Time>'
                        '<tt:Date><tt:Year>%d</tt:Year><tt:Month>%d</tt:Month><tt:Day>%d</tt:Day></tt:Date></tt:UTCDateTime>'
                        '</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>'
                        % (t.tm_hour, t.tm_min, t.tm_sec, t.tm_year, t.tm_mon, t.tm_mday))
    if not authenticated(root):
        return fault("ter:NotAuthorized", "Sender not Authorized", 401)
    try:
        if (ns, name) == (TDS, "GetDeviceInformation"):
            return envelope('<tds:GetDeviceInformationResponse><tds:Manufacturer>TP-Link</tds:Manufacturer>'
                            '<tds:Model>%s</tds:Model><tds:FirmwareVersion>%s</tds:FirmwareVersion>'
                            '<tds:SerialNumber>%s</tds:SerialNumber><tds:HardwareId>2.0</tds:HardwareId>'
                            '</tds:GetDeviceInformationResponse>' % (STATE["model"], STATE["firmware"], STATE["serial"]))
        if (ns, name) == (TRT, "GetProfiles"):
            return envelope("<trt:GetProfilesResponse>%s</trt:GetProfilesResponse>"
                            % "".join(profile_xml(*p) for p in PROFILES))
        if (ns, name) == (PTZ, "GetNodes"):
            return envelope('<tptz:GetNodesResponse><tptz:PTZNode token="PTZNodeToken" FixedHomePosition="false">'
                            '<tt:Name>PTZNode</tt:Name><tt:SupportedPTZSpaces>%s</tt:SupportedPTZSpaces>'
                            '<tt:MaximumNumberOfPresets>8</tt:MaximumNumberOfPresets><tt:HomeSupported>true</tt:HomeSupported>'
                            '</tptz:PTZNode></tptz:GetNodesResponse>' % SPACES)
        if (ns, name) == (PTZ, "GetConfigurationOptions"):
            if op.findtext("{%s}ConfigurationToken" % PTZ) != "PTZConfigurationToken":
                return fault("ter:NoConfig", "No such configuration")
            return envelope('<tptz:GetConfigurationOptionsResponse><tptz:PTZConfigurationOptions><tt:Spaces>%s</tt:Spaces>'
                            '<tt:PTZTimeout><tt:Min>PT1S</tt:Min><tt:Max>PT10S</tt:Max></tt:PTZTimeout>'
                            '</tptz:PTZConfigurationOptions></tptz:GetConfigurationOptionsResponse>' % SPACES)
        if (ns, name) == (PTZ, "GetStatus"):
            profile_of(op, PTZ)
            with LOCK:
                x, y, moving = STATE["pan"], STATE["tilt"], STATE["moving"]
            return envelope('<tptz:GetStatusResponse><tptz:PTZStatus><tt:Position><tt:PanTilt space="%s" x="%s" y="%s"/>'
                            '</tt:Position><tt:MoveStatus><tt:PanTilt>%s</tt:PanTilt></tt:MoveStatus><tt:UtcTime>%s</tt:UtcTime>'
                            '</tptz:PTZStatus></tptz:GetStatusResponse>'
                            % (POSITION, x, y, "MOVING" if moving else "IDLE", time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())))
        if (ns, name) == (PTZ, "RelativeMove"):
            profile_of(op, PTZ)
            space, dx, dy = pan_tilt(op.find("{%s}Translation" % PTZ))
            if space not in ("", TRANSLATION) or abs(dx) > 1 or abs(dy) > 1:
                return fault("ter:InvalidTranslation", "Translation outside the supported space")
            with LOCK:
                STATE["pan"], STATE["tilt"] = clamp(STATE["pan"] + dx), clamp(STATE["tilt"] + dy)
                STATE["moves"] += 1
                STATE["moving"] = False  # small steps finish before the reply
            return envelope("<tptz:RelativeMoveResponse/>")
        if (ns, name) == (PTZ, "AbsoluteMove"):
            profile_of(op, PTZ)
            space, x, y = pan_tilt(op.find("{%s}Position" % PTZ))
            if space not in ("", POSITION) or abs(x) > 1 or abs(y) > 1:
                return fault("ter:InvalidPosition", "Position outside the supported space")
            with LOCK:
                STATE["pan"], STATE["tilt"] = x, y
                STATE["moves"] += 1
            return envelope("<tptz:AbsoluteMoveResponse/>")
        if (ns, name) == (PTZ, "Stop"):
            profile_of(op, PTZ)
            with LOCK:
                STATE["moving"] = False
                STATE["stops"] += 1
            return envelope("<tptz:StopResponse/>")
    except LookupError:
        return fault("ter:NoProfile", "No such profile")
    except (ValueError, TypeError):
        return fault("ter:InvalidArgVal", "Invalid argument")
    return fault("ter:ActionNotSupported", "%s is not supported" % name)


@route(HOST, "GET", r"/standin/state")
def state(req):
    """The stand-in's state for the tests (not a device route): position, what it was asked; no credentials."""
    with LOCK:
        return 200, {k: v for k, v in STATE.items() if "password" not in k}


class _Port2020:
    """What testnet's Handler reads of its server: the address it listens on (its routes are looked up by it)."""
    server_address = (ADDR, 2020)


tcp(HOST, 2020, lambda conn, peer: Handler(conn, peer, _Port2020))


# ---- RTSP ----------------------------------------------------------------------------------------------------------

REALM = "TP-LINK IP-CAM"


def digest_ok(headers, method, nonce, password):
    auth = headers.get("authorization", "")
    if not auth.lower().startswith("digest "):
        return False
    f = dict((m.group(1).lower(), m.group(2) if m.group(2) is not None else m.group(3))
             for m in re.finditer(r'([a-zA-Z_]+)\s*=\s*(?:"([^"]*)"|([^,\s]+))', auth))
    if f.get("username") != STATE["username"] or f.get("nonce") != nonce or f.get("realm") != REALM:
        return False
    md5 = lambda s: hashlib.md5(s.encode()).hexdigest()
    ha1 = md5("%s:%s:%s" % (f["username"], REALM, password))
    ha2 = md5("%s:%s" % (method, f.get("uri", "")))
    if f.get("qop"):
        want = md5("%s:%s:%s:%s:%s:%s" % (ha1, nonce, f.get("nc", ""), f.get("cnonce", ""), f["qop"], ha2))
    else:
        want = md5("%s:%s:%s" % (ha1, nonce, ha2))
    return f.get("response") == want


def sdp(stream, backchannel):
    w, h = (1920, 1080) if stream == "stream1" else (640, 360)
    text = ("v=0\r\no=- 14665860 31787219 1 IN IP4 %s\r\ns=Session streamed by \"TP-LINK RTSP Server\"\r\nt=0 0\r\n"
            "a=control:*\r\n"
            "m=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0\r\nb=AS:1920\r\na=rtpmap:96 H264/90000\r\n"
            "a=fmtp:96 packetization-mode=1;profile-level-id=42001f;sprop-parameter-sets=%s\r\na=x-dimensions:%d,%d\r\n"
            "a=control:track1\r\n"
            "m=audio 0 RTP/AVP 8\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:8 PCMA/8000\r\na=recvonly\r\na=control:track2\r\n"
            % (ADDR, SPROP, w, h))
    if backchannel:
        text += "m=audio 0 RTP/AVP 8\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:8 PCMA/8000\r\na=sendonly\r\na=control:track3\r\n"
    return text


def alaw(sample):
    """One 16-bit sample to G.711 A-law."""
    sign = 0x80 if sample >= 0 else 0
    if sample < 0:
        sample = -sample - 1
    sample = min(sample, 32767)
    exponent = 0 if sample < 256 else sample.bit_length() - 8
    mantissa = (sample >> 4) if exponent == 0 else (sample >> (exponent + 3)) & 0x0F
    return (sign | (exponent << 4) | mantissa) ^ 0x55


TONE = bytes(alaw(int(3000 * math.sin(2 * math.pi * 440 * i / 8000))) for i in range(8000))


# ---- H.264 video: a small real stream, made once ---------------------------------------------------------------------

class Bits:
    """An RBSP bit writer: fixed-width fields and Exp-Golomb codes."""
    def __init__(self):
        self.bits = []

    def u(self, n, v):
        self.bits += [(v >> (n - 1 - i)) & 1 for i in range(n)]

    def ue(self, v):
        n = (v + 1).bit_length()
        self.u(n - 1, 0)
        self.u(n, v + 1)

    def align(self):
        self.bits += [0] * (-len(self.bits) % 8)

    def rbsp(self):
        """The bytes with the trailing stop bit and emulation prevention."""
        self.u(1, 1)
        self.align()
        raw = bytes(int("".join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))
        out, zeros = bytearray(), 0
        for b in raw:
            if zeros >= 2 and b <= 3:
                out.append(3)
                zeros = 0
            out.append(b)
            zeros = zeros + 1 if b == 0 else 0
        return bytes(out)


VIDEO_W, VIDEO_H = 160, 90   # coded as 10 x 6 macroblocks, the bottom 6 rows cropped


def sps():
    b = Bits()
    b.u(8, 66); b.u(8, 0); b.u(8, 31)                  # Baseline, level 3.1 (profile-level-id 42001f)
    b.ue(0); b.ue(0); b.ue(2); b.ue(0); b.u(1, 0)       # id, log2_max_frame_num-4, POC type 2, no references
    b.ue(VIDEO_W // 16 - 1); b.ue((VIDEO_H + 15) // 16 - 1); b.u(1, 1); b.u(1, 1)
    b.u(1, 1); b.ue(0); b.ue(0); b.ue(0); b.ue(((VIDEO_H + 15) // 16 * 16 - VIDEO_H) // 2)  # cropping
    b.u(1, 0)                                            # no VUI
    return b"\x67" + b.rbsp()


def pps():
    b = Bits()
    b.ue(0); b.ue(0); b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(0); b.ue(0); b.u(1, 0); b.u(2, 0)
    b.ue(26 - 26); b.ue(0); b.ue(0)                      # QP 26 and offsets (se(0) is ue(0))
    b.u(1, 1); b.u(1, 0); b.u(1, 0)                      # deblocking control present
    return b"\x68" + b.rbsp()


def idr(pic_id):
    """One IDR picture of I_PCM macroblocks (raw samples): a sky over a lawn, as a plain porch camera sees."""
    b = Bits()
    b.ue(0); b.ue(7); b.ue(0); b.u(4, 0); b.ue(pic_id)  # first MB, I slice, PPS 0, frame_num, idr_pic_id
    b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(1)               # ref marking, QP delta 0, no deblocking
    for mb in range(VIDEO_W // 16 * ((VIDEO_H + 15) // 16)):
        sky = mb // (VIDEO_W // 16) < 3
        b.ue(25)                                         # I_PCM
        b.align()
        for v, n in ((170 if sky else 110, 256), (160 if sky else 90, 64), (110 if sky else 100, 64)):
            for _ in range(n):
                b.u(8, v)
    return b"\x65" + b.rbsp()


SPS, PPS = sps(), pps()
FRAMES = [idr(0), idr(1)]
SPROP = ",".join(base64.b64encode(n).decode() for n in (SPS, PPS))


def rtp_video(frame):
    """One access unit as RTP payloads (RFC 6184): SPS and PPS in a STAP-A, the slice in FU-A fragments."""
    yield b"\x78" + b"".join(struct.pack(">H", len(n)) + n for n in (SPS, PPS))
    head, body = frame[0], frame[1:]
    for at in range(0, len(body), 1400):
        flags = (0x80 if at == 0 else 0) | (0x40 if at + 1400 >= len(body) else 0)
        yield bytes([(head & 0xE0) | 28, flags | (head & 0x1F)]) + body[at:at + 1400]


class RtspSession:
    def __init__(self, conn):
        self.conn, self.wlock = conn, threading.Lock()
        self.nonce = uuid.uuid4().hex
        self.session = "%08X" % (uuid.uuid4().int & 0xFFFFFFFF)
        self.tracks = {}        # control -> interleaved channel
        self.backchannel = None  # its channel, once set up
        self.playing = threading.Event()
        self.closed = False

    def write(self, data):
        with self.wlock:
            self.conn.sendall(data)

    def reply(self, status, text, cseq, headers=(), body=b""):
        head = "RTSP/1.0 %d %s\r\n" % (status, text)
        if cseq is not None:
            head += "CSeq: %s\r\n" % cseq
        head += "Server: TP-LINK RTSP Server\r\n"
        for k, v in headers:
            head += "%s: %s\r\n" % (k, v)
        if body:
            head += "Content-Length: %d\r\n" % len(body)
        self.write((head + "\r\n").encode("latin-1") + body)

    def stream(self):
        """The small stream: an H.264 picture on video every 100 ms and 20 ms of a PCMA tone on audio, 60 s at most."""
        seq = {c: 0 for c in self.tracks.values()}
        ssrc = {c: struct.unpack(">I", os.urandom(4))[0] for c in self.tracks.values()}
        start = time.time()
        tick = 0
        while not self.closed and time.time() - start < 60:
            for control, channel in list(self.tracks.items()):
                if control == "track1":
                    if tick % 5:
                        continue
                    payloads, pt, ts = list(rtp_video(FRAMES[tick // 5 % 2])), 96, tick * 20 * 90
                else:
                    at = (tick * 160) % 8000
                    payloads, pt, ts = [TONE[at:at + 160]], 8, tick * 160
                for i, payload in enumerate(payloads):
                    marker = 0x80 if i == len(payloads) - 1 else 0
                    packet = struct.pack(">BBHII", 0x80, marker | pt, seq[channel] & 0xFFFF, ts & 0xFFFFFFFF,
                                         ssrc[channel]) + payload
                    seq[channel] += 1
                    try:
                        self.write(struct.pack(">BBH", 0x24, channel, len(packet)) + packet)
                    except OSError:
                        return
            tick += 1
            time.sleep(0.02)

    def read_exact(self, reader, n):
        data = reader.read(n)
        if data is None or len(data) < n:
            raise EOFError
        return data

    def serve(self):
        reader = self.conn.makefile("rb")
        try:
            while True:
                first = reader.read(1)
                if not first:
                    return
                if first == b"$":  # interleaved data from the client: backchannel audio or RTCP
                    channel, size = struct.unpack(">BH", self.read_exact(reader, 3))
                    packet = self.read_exact(reader, size)
                    if channel == self.backchannel and len(packet) > 12:
                        with LOCK:
                            STATE["backchannel_bytes"] += len(packet) - 12
                    continue
                line = (first + reader.readline(8192)).decode("latin-1").strip()
                if not line:
                    continue
                headers = {}
                while True:
                    h = reader.readline(8192).decode("latin-1").rstrip("\r\n")
                    if not h:
                        break
                    if ":" in h:
                        k, v = h.split(":", 1)
                        headers[k.strip().lower()] = v.strip()
                if int(headers.get("content-length", "0") or 0):
                    self.read_exact(reader, int(headers["content-length"]))
                self.handle(line, headers)
        except (EOFError, OSError, ValueError):
            return
        finally:
            self.closed = True

    def handle(self, line, headers):
        parts = line.split(" ")
        cseq = headers.get("cseq")
        if len(parts) != 3 or parts[2] != "RTSP/1.0" or cseq is None:
            return self.reply(400, "Bad Request", cseq)
        method, uri = parts[0], parts[1]
        m = re.fullmatch(r"rtsp://(?:[^@/]*@)?([^:/]+)(?::554)?/(stream[12])(/.*)?", uri)
        if method == "OPTIONS":
            return self.reply(200, "OK", cseq, [("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER")])
        if not m or m.group(1) not in (ADDR, HOST):
            return self.reply(404, "Not Found", cseq)
        stream, rest = m.group(2), (m.group(3) or "").strip("/")
        if method not in ("DESCRIBE", "SETUP", "PLAY", "PAUSE", "TEARDOWN", "GET_PARAMETER"):
            return self.reply(405, "Method Not Allowed", cseq, [("Allow", "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN")])
        if not digest_ok(headers, method, self.nonce, STATE["password"]):
            return self.reply(401, "Unauthorized", cseq, [("WWW-Authenticate", 'Digest realm="%s", nonce="%s"' % (REALM, self.nonce))])
        backchannel = "www.onvif.org/ver20/backchannel" in headers.get("require", "")
        if method == "DESCRIBE":
            with LOCK:
                STATE["describes"] += 1
            body = sdp(stream, backchannel).encode()
            return self.reply(200, "OK", cseq, [("Content-Type", "application/sdp"),
                                                  ("Content-Base", "rtsp://%s:554/%s/" % (ADDR, stream))], body)
        if method == "SETUP":
            if rest not in ("track1", "track2", "track3") or (rest == "track3" and not backchannel):
                return self.reply(404, "Not Found", cseq)
            t = re.search(r"RTP/AVP/TCP;unicast;interleaved=(\d+)-(\d+)", headers.get("transport", ""))
            if not t:
                return self.reply(461, "Unsupported Transport", cseq)
            channel = int(t.group(1))
            if rest == "track3":
                self.backchannel = channel
            else:
                self.tracks[rest] = channel
            return self.reply(200, "OK", cseq, [("Session", "%s;timeout=60" % self.session),
                                                  ("Transport", "RTP/AVP/TCP;unicast;interleaved=%d-%d;ssrc=%08X"
                                                   % (channel, channel + 1, uuid.uuid4().int & 0xFFFFFFFF))])
        if headers.get("session", "").split(";")[0] != self.session:
            return self.reply(454, "Session Not Found", cseq)
        if method == "PLAY":
            if not self.tracks and self.backchannel is None:
                return self.reply(455, "Method Not Valid in This State", cseq)
            with LOCK:
                STATE["plays"] += 1
            self.reply(200, "OK", cseq, [("Session", self.session), ("Range", "npt=0.000-"),
                                          ("RTP-Info", ",".join("url=rtsp://%s:554/%s/%s;seq=0;rtptime=0" % (ADDR, stream, c)
                                                                for c in self.tracks))])
            if self.tracks and not self.playing.is_set():
                self.playing.set()
                threading.Thread(target=self.stream, daemon=True).start()
            return None
        if method == "TEARDOWN":
            self.reply(200, "OK", cseq, [("Session", self.session)])
            self.closed = True
            return None
        return self.reply(200, "OK", cseq, [("Session", self.session)])


tcp(HOST, 554, lambda conn, peer: RtspSession(conn).serve())


# ---- Tapo talk (port 8800) -----------------------------------------------------------------------------------------

def talk(conn, peer):
    reader = conn.makefile("rb")
    nonce = uuid.uuid4().hex.upper()
    hashed = hashlib.sha256(STATE["cloud_password"].encode()).hexdigest().upper()

    def headers():
        out = {}
        while True:
            h = reader.readline(8192).decode("latin-1").rstrip("\r\n")
            if not h:
                return out
            if ":" in h:
                k, v = h.split(":", 1)
                out[k.strip().lower()] = v.strip()

    try:
        # The handshake: POST /stream, answered with a challenge until the digest of the cloud password is right.
        while True:
            line = reader.readline(8192).decode("latin-1").strip()
            if not line:
                return
            h = headers()
            if line.split(" ")[:2] != ["POST", "/stream"]:
                conn.sendall(b"HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n")
                return
            auth = h.get("authorization", "")
            f = dict((m.group(1).lower(), m.group(2) if m.group(2) is not None else m.group(3))
                     for m in re.finditer(r'([a-zA-Z_]+)\s*=\s*(?:"([^"]*)"|([^,\s]+))', auth))
            md5 = lambda s: hashlib.md5(s.encode()).hexdigest()
            ok = (auth.lower().startswith("digest ") and f.get("username") == "admin" and f.get("nonce") == nonce
                  and f.get("response") == md5("%s:%s:%s" % (md5("admin:%s:%s" % (REALM, hashed)), nonce,
                                                              md5("POST:%s" % f.get("uri", "")))))
            if ok:
                conn.sendall(('HTTP/1.1 200 OK\r\nContent-Type: multipart/mixed; boundary=--device-stream-boundary--\r\n'
                              'Connection: keep-alive\r\nKey-Exchange: Digest username="admin" nonce="%s" device_confirm="%s"\r\n\r\n'
                              % (nonce, hashlib.sha256((nonce + hashed).encode()).hexdigest().upper())).encode())
                break
            body = b'{"error_code":-40401}'
            conn.sendall(('HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm="%s", nonce="%s", encrypt_type="3"\r\n'
                          'Content-Type: application/json\r\nContent-Length: %d\r\n\r\n' % (REALM, nonce, len(body))).encode() + body)
        # The multipart session: a talk request gets a session id; audio parts must carry it.
        session = None
        while True:
            line = reader.readline(8192)
            if not line:
                return
            if line.strip() == b"":
                continue
            if line.strip() != b"----client-stream-boundary--":
                return
            h = headers()
            body = reader.read(int(h.get("content-length", "0")))
            if h.get("content-type", "").startswith("application/json"):
                request = json.loads(body)
                if request.get("params", {}).get("talk") is not None:
                    session = str(uuid.uuid4().int % 100000)
                    with LOCK:
                        STATE["talk_sessions"] += 1
                    reply = {"type": "response", "seq": request.get("seq"), "params": {"error_code": 0, "session_id": session}}
                else:
                    reply = {"type": "response", "seq": request.get("seq"), "params": {"error_code": -40106}}
                data = json.dumps(reply).encode()
                conn.sendall(b"----device-stream-boundary--\r\nContent-Type: application/json\r\nContent-Length: %d\r\n\r\n"
                             % len(data) + data + b"\r\n")
            elif h.get("content-type") == "audio/mp2t" and session is not None and h.get("x-session-id") == session:
                packets = [body[i:i + 188] for i in range(0, len(body) - 187, 188) if body[i] == 0x47]
                with LOCK:
                    STATE["talk_ts_packets"] += len(packets)
                    # A packet of the audio PID (0x40) that starts a PES: its payload follows any adaptation field.
                    for pkt in (k for k in packets if k[1] == 0x40 and k[2] == 0x40):
                        pes = pkt[4 + (pkt[4] + 1 if pkt[3] & 0x20 else 0):]
                        if pes[:4] == b"\x00\x00\x01\xc0" and pes[7] & 0x80:
                            p = pes[9:14]
                            STATE["talk_last_pts"] = ((p[0] >> 1 & 7) << 30 | p[1] << 22 | p[2] >> 1 << 15
                                                      | p[3] << 7 | p[4] >> 1)
    except (OSError, ValueError):
        return


tcp(HOST, 8800, talk)


# ---- Discovery -----------------------------------------------------------------------------------------------------

def reply_from_camera(data, peer):
    """Sends a datagram from the camera's own address, so the app sees its answer come from the device."""
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        s.bind((ADDR, 0))
        s.sendto(data, peer)
    finally:
        s.close()


def tplink(data, peer, sock):
    """The TP-Link discovery probe: a 16-byte header (version 2) and JSON carrying the asker's RSA key."""
    if len(data) < 17 or data[0] != 2:
        return
    try:
        asked = json.loads(data[16:].decode())
    except ValueError:
        return
    if "rsa_key" not in asked.get("params", {}):
        return
    mac = "5C-62-8B-%02X-%02X-%02X" % tuple(int(x) for x in ADDR.split(".")[1:])
    answer = json.dumps({"error_code": 0, "result": {
        "device_id": hashlib.sha1(STATE["serial"].encode()).hexdigest().upper(), "device_name": "Tapo_Camera",
        "device_type": "SMART.IPCAMERA", "device_model": STATE["model"], "ip": ADDR, "mac": mac,
        "hardware_version": "2.0", "firmware_version": STATE["firmware"], "factory_default": False,
        "mgt_encrypt_schm": {"is_support_https": True}}}).encode()
    header = struct.pack(">BBHHBBII", 2, 0, 1, len(answer), 0x11, 0, struct.unpack(">I", data[8:12])[0], 0x5A6B7C8D)
    reply_from_camera(header + answer, peer)


udp("0.0.0.0", 20002, tplink)


def ws_discovery(data, peer, sock):
    """A WS-Discovery Probe for NetworkVideoTransmitter (or for any type) gets a ProbeMatch."""
    text = data.decode("utf-8", "replace")
    if "Probe" not in text or "ProbeMatch" in text:
        return
    types = re.search(r"<(?:\w+:)?Types[^>]*>([^<]*)<", text)
    if types and types.group(1).strip() and "NetworkVideoTransmitter" not in types.group(1):
        return
    relates = re.search(r"<(?:\w+:)?MessageID[^>]*>([^<]*)<", text)
    match = ('<?xml version="1.0" encoding="UTF-8"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="%s" '
             'xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" '
             'xmlns:wsdd="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:tdn="http://www.onvif.org/ver10/network/wsdl">'
             '<SOAP-ENV:Header><wsa:MessageID>uuid:%s</wsa:MessageID><wsa:RelatesTo>%s</wsa:RelatesTo>'
             '<wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>'
             '<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action></SOAP-ENV:Header>'
             '<SOAP-ENV:Body><wsdd:ProbeMatches><wsdd:ProbeMatch><wsa:EndpointReference><wsa:Address>uuid:%s</wsa:Address>'
             '</wsa:EndpointReference><wsdd:Types>tdn:NetworkVideoTransmitter</wsdd:Types><wsdd:Scopes>'
             'onvif://www.onvif.org/name/TP-IPC onvif://www.onvif.org/hardware/%s onvif://www.onvif.org/Profile/Streaming '
             'onvif://www.onvif.org/type/NetworkVideoTransmitter onvif://www.onvif.org/location/ShenZhen</wsdd:Scopes>'
             '<wsdd:XAddrs>http://%s:2020/onvif/device_service</wsdd:XAddrs><wsdd:MetadataVersion>1</wsdd:MetadataVersion>'
             '</wsdd:ProbeMatch></wsdd:ProbeMatches></SOAP-ENV:Body></SOAP-ENV:Envelope>'
             % (S, uuid.uuid4(), relates.group(1).strip() if relates else "", uuid.uuid5(uuid.NAMESPACE_DNS, STATE["serial"]),
                STATE["model"], ADDR))
    reply_from_camera(match.encode(), peer)


udp(HOST, 3702, ws_discovery, group="239.255.255.250")
