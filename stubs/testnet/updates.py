"""Stand-in for the app's update server (updates.example): the manifest the self-updater reads
(GET /bridget/latest.json: package, version_name, version_code, url, sha256, size_bytes, published_at, notes) and
the update file it names (GET /bridget/<file>.apk). Written from update/UpdateInstaller and UpdateLogic's
parseManifest, not from the real server. The update file is built here at start from real bytes: an APK-shaped zip
(AndroidManifest.xml naming the package and version, classes.dex, META-INF/MANIFEST.MF with each entry's SHA-256);
its size and SHA-256 in the manifest are computed from those bytes, so the installer's size and checksum checks run
on what it downloads. It is not signed with the app's signing key (no such key here): the archive check that
compares signing certificates refuses it.

State: the published release (POST /bridget/publish {version_code?, version_name?} builds and publishes a new
one; version_code defaults to one above the app's own, read from src/main/AndroidManifest.xml) and a count of the
downloads of each file (GET /bridget/downloads).
"""
import base64, hashlib, io, os, re, time, zipfile
from testnet import route, ROOT

PACKAGE = "cc.sylatro.app"
STATE = {"release": None, "files": {}, "downloads": {}}


def installed_version():
    text = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml")).read()
    return int(re.search(r'android:versionCode="(\d+)"', text).group(1))


def build_apk(code, name):
    """An APK-shaped zip for the release: its manifest, a dex header and the per-entry digests."""
    entries = {
        "AndroidManifest.xml": ('<?xml version="1.0" encoding="utf-8"?>\n'
                                '<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                                'package="%s" android:versionCode="%d" android:versionName="%s"/>\n'
                                % (PACKAGE, code, name)).encode(),
        "classes.dex": b"dex\n035\x00" + hashlib.sha256(b"%d" % code).digest() * 4,
        "resources.arsc": b"\x02\x00\x0c\x00" + bytes(60),
    }
    mf = "Manifest-Version: 1.0\r\nCreated-By: updates.example stand-in\r\n\r\n"
    for n, data in entries.items():
        mf += "Name: %s\r\nSHA-256-Digest: %s\r\n\r\n" % (n, base64.b64encode(hashlib.sha256(data).digest()).decode())
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for n, data in entries.items():
            z.writestr(n, data)
        z.writestr("META-INF/MANIFEST.MF", mf)
    return buf.getvalue()


def publish(code, name):
    data = build_apk(code, name)
    file = "sylatro-%d.apk" % code
    STATE["files"][file] = data
    STATE["release"] = {
        "package": PACKAGE, "version_name": name, "version_code": code,
        "url": "https://updates.example/bridget/" + file,
        "sha256": hashlib.sha256(data).hexdigest(), "size_bytes": len(data),
        "published_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
        "notes": "Release %s." % name,
    }
    return STATE["release"]


_code = installed_version() + 1
publish(_code, "1.8.%d" % _code)


@route("updates.example", "GET", r"/bridget/latest\.json")
def latest(req):
    return 200, STATE["release"]


@route("updates.example", "GET", r"/bridget/([A-Za-z0-9._-]+\.apk)")
def apk(req):
    name = req.match.group(1)
    data = STATE["files"].get(name)
    if data is None:
        return 404, {"error": "not_found"}
    STATE["downloads"][name] = STATE["downloads"].get(name, 0) + 1
    return 200, data, {"Content-Type": "application/vnd.android.package-archive"}


@route("updates.example", "POST", r"/bridget/publish")
def publish_route(req):
    body = req.json()
    code = int(body.get("version_code") or installed_version() + 1)
    return 200, publish(code, str(body.get("version_name") or "1.8.%d" % code))


@route("updates.example", "GET", r"/bridget/downloads")
def downloads(req):
    return 200, STATE["downloads"]
