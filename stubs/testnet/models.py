"""Stand-in for the Vosk model downloads (alphacephei.com/vosk/models/NAME.zip), written from what listen/WakeModel
reads: a zip whose top folder is the model's name, holding the files a Vosk model folder has (am/, conf/, graph/ with
the word list `graph/words.txt` that WakeModel.knows reads, one "word id" a line). It is small: no speech model can be
had here, and the stand-in recogniser (stubs/org/vosk) reads none of it. WakeModel checks the download against the
real model's size and sha256 (constants in its code), which a small file can't match.
"""
import io, re, zipfile
from testnet import route

WORDS = ["<eps>", "hey", "hello", "ok", "okay", "bridget", "computer", "phone", "please", "stop", "start", "call",
         "the", "a", "light", "lights", "on", "off", "what", "time", "is", "it", "weather", "today", "[unk]"]
BUILT = {}  # model name -> zip bytes


def archive(name):
    if name not in BUILT:
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            z.writestr(name + "/", b"")
            z.writestr(name + "/README", "%s: a small stand-in for the Vosk model of this name.\n" % name)
            z.writestr(name + "/conf/model.conf", "--sample-frequency=16000\n--use-energy=false\n")
            z.writestr(name + "/conf/mfcc.conf", "--sample-frequency=16000\n--num-mel-bins=40\n")
            z.writestr(name + "/am/final.mdl", bytes(range(256)) * 4)
            z.writestr(name + "/graph/words.txt", "".join("%s %d\n" % (w, i) for i, w in enumerate(WORDS)))
            z.writestr(name + "/graph/phones/word_boundary.int", "1 nonword\n2 begin\n3 end\n4 internal\n5 singleton\n")
        BUILT[name] = buf.getvalue()
    return BUILT[name]


@route("alphacephei.com", "GET", r"/vosk/models/([A-Za-z0-9._-]+)\.zip")
def model(req):
    name = req.match.group(1)
    if not re.fullmatch(r"vosk-model-[a-z0-9.-]+", name):
        return 404, "No such model."
    return 200, archive(name), {"Content-Type": "application/zip"}
