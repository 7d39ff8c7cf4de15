"""Stand-in for the app's update server (updates.example): the manifest the self-updater reads
(GET /bridget/latest.json: package, version_name, version_code, url, sha256, size_bytes, published_at, notes) and
the update file it names (GET /bridget/<file>.apk). Written from update/UpdateInstaller and UpdateLogic's
parseManifest, not from the real server. The update file is a real APK built here for each release, as the app's
release build makes one: aapt compiles its manifest (the app's package, the release's version, the app's SDK levels)
and apksigner signs it (APK Signature Scheme v2/v3) with the release key, which is made here at each start beside the
test network's CA (STATE_DIR/release.key, release.pem): the host gives the app installed on the phone that
certificate, so the installer's package, version and signer checks run on what it downloads, as its size and SHA-256
checks do (both computed here from the file's bytes). Without apksigner (apt-get install apksigner) the file is left
unsigned and the installer refuses it.

State: the published release (POST /bridget/publish {version_code?, version_name?} builds and publishes a new
one; version_code defaults to one above the app's own, read from src/main/AndroidManifest.xml) and a count of the
downloads of each file (GET /bridget/downloads).
"""
import hashlib, os, re, shutil, subprocess, sys, tempfile, time
from testnet import route, ROOT

PACKAGE = "cc.sylatro.app"
STATE = {"release": None, "files": {}, "downloads": {}}


def installed_version():
    text = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml")).read()
    return int(re.search(r'android:versionCode="(\d+)"', text).group(1))


STATE_DIR = sys.argv[1]  # testnet.py STATE_DIR: the test network's CA is made there too
KEY, CERT = os.path.join(STATE_DIR, "release.key"), os.path.join(STATE_DIR, "release.pem")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def make_release_key():
    """The release signing key and its certificate, made at each start (as the test CA is)."""
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", KEY, "-out", CERT,
                    "-days", "30", "-subj", "/CN=Sylatro test release"], check=True, capture_output=True)
    os.chmod(CERT, 0o644)
    # apksigner reads the key as PKCS#8 DER
    subprocess.run(["openssl", "pkcs8", "-topk8", "-outform", "DER", "-nocrypt", "-in", KEY, "-out", KEY + ".pk8"],
                   check=True, capture_output=True)


def build_apk(code, name):
    """The release's APK: its compiled manifest and a dex entry, signed with the release key."""
    with tempfile.TemporaryDirectory() as d:
        manifest = os.path.join(d, "AndroidManifest.xml")
        open(manifest, "w").write(
            '<?xml version="1.0" encoding="utf-8"?>\n'
            '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" '
            'android:versionCode="%d" android:versionName="%s">\n'
            '    <application android:label="Sylatro"/>\n</manifest>\n' % (PACKAGE, code, name))
        apk = os.path.join(d, "unsigned.apk")
        # the SDK levels the app is built with (build/tools/build_res.sh)
        subprocess.run(["aapt", "package", "-f", "-M", manifest, "-I", FRAMEWORK, "--min-sdk-version", "26",
                        "--target-sdk-version", "35", "-F", apk], check=True, capture_output=True)
        open(os.path.join(d, "classes.dex"), "wb").write(b"dex\n035\x00" + hashlib.sha256(b"%d" % code).digest() * 4)
        subprocess.run(["aapt", "add", apk, "classes.dex"], cwd=d, check=True, capture_output=True)
        if not shutil.which("apksigner"):
            print("updates: no apksigner, the update file is unsigned", flush=True)
            return open(apk, "rb").read()
        signed = os.path.join(d, "signed.apk")
        subprocess.run(["apksigner", "sign", "--key", KEY + ".pk8", "--cert", CERT,
                        "--out", signed, apk], check=True, capture_output=True)
        return open(signed, "rb").read()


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


make_release_key()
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
