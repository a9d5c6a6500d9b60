# Stand-in for the operator's update manifest and download servers (a main download server and a mirror),
# loaded by account_server.py and registered through its route decorator. Releases are made by tests with
# POST /test/release and kept in memory; downloads honour HTTP Range and can be slowed per path prefix.
import hashlib
import random
import re
import threading
import time

from account_server import Raw, fail, route

RELEASES = {}  # channel -> manifest entry without the URLs (they depend on req.base)
FILES = {}  # file name -> bytes
THROTTLE = {}  # path prefix -> bytes per second
LOCK = threading.Lock()

@route("POST", "/test/release")
def test_release(req):
    b = req.body
    channel, version = str(b.get("channel") or "windows-x64"), str(b.get("version") or "1.6.0")
    name = f"AnyNetGo-{version}-{channel}.bin"
    data = random.Random(name).randbytes(int(b.get("bytes", 0)))  # deterministic per name
    with LOCK:
        FILES[name] = data
        RELEASES[channel] = {"version": version, "build": int(b.get("build", 0)), "minBuild": int(b.get("minBuild", 0)),
                             "name": name, "size": len(data), "sha256": hashlib.sha256(data).hexdigest(),
                             "notes": b.get("notes", "")}
    return 200, {}

@route("GET", "/update/manifest.json")
def manifest(req):
    platforms = {}
    for channel, r in RELEASES.items():
        e = {k: v for k, v in r.items() if k != "name"}
        e["url"] = f"{req.base}/update/files/{r['name']}"
        e["mirrors"] = [f"{req.base}/mirror/files/{r['name']}"]
        platforms[channel] = e
    return 200, {"platforms": platforms}

@route("POST", "/test/throttle")
def test_throttle(req):
    prefix, bps = str(req.body.get("path_prefix") or "/"), int(req.body.get("bytesPerSec") or 0)
    with LOCK:
        if bps > 0:
            THROTTLE[prefix] = bps
        else:
            THROTTLE.pop(prefix, None)
    return 200, {}

def paced(data, bps):
    """Yields data in tenth-of-a-second slices of bps/10 bytes."""
    step = max(1, bps // 10)
    for i in range(0, len(data), step):
        yield data[i:i + step]
        time.sleep(0.1)

@route("GET", "/update/files/{name}")
@route("GET", "/mirror/files/{name}")
def serve_file(req):
    data = FILES.get(req.params["name"])
    if data is None:
        return fail("not found", 404)
    status, headers, n = 200, {}, len(data)
    m = re.fullmatch(r"bytes=(\d+)-(\d*)", (req.headers.get("Range") or "").strip())
    if m:
        start = int(m.group(1))
        end = min(int(m.group(2)) if m.group(2) else n - 1, n - 1)
        if start > end:
            return Raw(416, b"", headers={"Content-Range": f"bytes */{n}"})
        status, data = 206, data[start:end + 1]
        headers["Content-Range"] = f"bytes {start}-{end}/{n}"
    headers["Accept-Ranges"] = "bytes"
    bps = next((v for p, v in THROTTLE.items() if req.path.startswith(p)), 0)
    if bps:
        headers["Content-Length"] = len(data)
        return Raw(status, paced(data, bps), headers=headers)
    return Raw(status, data, headers=headers)
