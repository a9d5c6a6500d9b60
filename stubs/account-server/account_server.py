#!/usr/bin/env python3
# Stand-in for the operator's account / API-center / gateway server (access codes, phone pairing, sign-in,
# registration, subscription, notices, node list), used on Linux for tests and local runs. Listens on
# 127.0.0.1 only; state lives in memory, nodes come from a file. The update routes live in updates.py, the
# rule-set and country-database downloads in geodata.py.
#
# Handlers: @route(METHOD, "/path/{name}"[, user=True]) def h(req[, email]) returns (status, json_obj or None),
#   Raw(status, body, content_type, headers) or (status, bytes, content_type[, headers]). A handler reads req.headers,
#   req.path, req.params ({name} parts), req.query (parse_qs), req.raw_query, req.raw_body, req.base (= BASE) and
#   req.body (the JSON object, parsed on first use; bad JSON -> 400).
import argparse
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = ""  # http://127.0.0.1:<port>, set once the port is bound
STATE = {"accounts": {}, "sessions": {}, "sub_tokens": {}, "revoked": {}, "nodes_file": None,
         "codes": set(), "blocked": {}, "apis": ["self"], "pairings": {}, "mail": {}, "mailbox": {},
         "subs": {}, "notices": [], "app_config": None, "log_password": "anynetgo-logs"}
LOCK = threading.Lock()
ROUTES = {}  # (method, path) -> handler
PATTERNS = []  # (method, regex, handler) for paths with {name} segments
PAIRING_TTL = 120
EXPIRED = (401, {"message": "登录已过期"})

def route(method, path, user=False):
    """Registers fn(req); with user=True, fn(req, email) for the signed-in account, else a 401."""
    def register(fn):
        def signed_in(req):
            email = req.session()
            return EXPIRED if email is None else fn(req, email)
        h = signed_in if user else fn
        if "{" in path:
            # {name} matches one path segment, {name:REGEX} the given pattern.
            rx = re.sub(r"\{(\w+)(?::([^}]+))?\}", lambda m: f"(?P<{m[1]}>{m[2] or '[^/]+'})", path)
            PATTERNS.append((method, re.compile(rx + "$"), h))
        else:
            ROUTES[(method, path)] = h
        return fn
    return register

class Raw:
    """A non-JSON reply. body: bytes, or an iterable of byte chunks (each written and flushed; put
    Content-Length in headers, else the connection is closed after the body)."""
    def __init__(self, status, body=b"", content_type="application/octet-stream", headers=None):
        self.status, self.body, self.content_type, self.headers = status, body, content_type, headers or {}

class BadJson(Exception):
    pass

class Req:
    def __init__(self, handler, path, raw_query, raw_body, params):
        self.headers, self.path, self.raw_query, self.raw_body = handler.headers, path, raw_query, raw_body
        self.query, self.params, self.base, self._body = parse_qs(raw_query), params, BASE, None

    @property
    def body(self):
        if self._body is None:
            try:
                body = json.loads(self.raw_body) if self.raw_body.strip() else {}
            except ValueError:
                raise BadJson() from None
            if not isinstance(body, dict):
                raise BadJson()
            self._body = body
        return self._body

    def arg(self, name, default=""):
        return self.query.get(name, [default])[0]

    def session(self):
        """E-mail of the session whose token is in the Authorization header, or None."""
        return STATE["sessions"].get((self.headers.get("Authorization") or "").removeprefix("Bearer ").strip())

def fail(msg, status=400):
    return status, {"message": msg}

def load_nodes():
    if not STATE["nodes_file"]:
        return {}
    with open(STATE["nodes_file"], encoding="utf-8") as f:
        return json.load(f)

def new_session(email):
    token, sub = secrets.token_hex(16), secrets.token_hex(16)
    STATE["sessions"][token], STATE["sub_tokens"][sub] = email, email
    return {"token": token, "subToken": sub}

# ---- API center
@route("GET", "/apicenter/v1/access")
def access(req):
    code = req.arg("code")
    if code in STATE["blocked"]:
        return 200, {"allowed": False, "reason": STATE["blocked"][code]}
    if code not in STATE["codes"]:
        return 200, {"allowed": False, "reason": "识别码无效"}
    return 200, {"allowed": True, "apis": [BASE if a == "self" else a for a in STATE["apis"]], "ttl": 600}

@route("POST", "/test/apis")
def test_apis(req):
    apis = req.body.get("apis")
    if not isinstance(apis, list) or not all(isinstance(a, str) for a in apis):
        return fail("apis must be a list of strings")
    STATE["apis"] = apis
    return 200, {}

@route("POST", "/apicenter/v1/pairing")
def pairing_start(req):
    pid, k = secrets.token_hex(8), secrets.token_urlsafe(16)
    with LOCK:
        STATE["pairings"][pid] = {"os": req.body.get("os"), "deadline": time.time() + PAIRING_TTL, "result": None}
    return 200, {"id": pid, "qr": f"anynetgo://pair?id={pid}&k={k}", "expiresIn": PAIRING_TTL}

@route("GET", "/apicenter/v1/pairing/{pid}")
def pairing_poll(req):
    p = STATE["pairings"].get(req.params["pid"])
    if p is None:
        return fail("not found", 404)
    if p["result"]:
        return 200, dict(p["result"], status="approved")
    return 200, {"status": "expired" if time.time() >= p["deadline"] else "waiting"}

@route("POST", "/apicenter/v1/pairing/{pid}/approve", user=True)
def pairing_approve(req, email):
    code = req.body.get("code", "")
    with LOCK:
        p = STATE["pairings"].get(req.params["pid"])
        if p is None:
            return fail("not found", 404)
        if p["result"] or time.time() >= p["deadline"]:
            return fail("二维码已使用" if p["result"] else "二维码已过期")
        if code not in STATE["codes"] or code in STATE["blocked"]:
            return fail("识别码无效")
        p["result"] = dict(new_session(email), code=code)
    return 200, {}

# ---- Gateway: guest and passport
route("GET", "/api/v1/guest/ping")(lambda req: (200, {"ok": True}))

@route("GET", "/api/v1/guest/app-config")
def app_config(req):
    if STATE["app_config"] is not None:
        return 200, STATE["app_config"]
    return 200, {"siteName": "AnyNetGo", "siteNameEn": "AnyNetGo", "logoUrl": BASE + "/logo.png",
                 "primaryColor": "#2F6BFF", "forceDohServer": "", "update": {"manifestUrls": []},
                 "pluginPages": [{"title": "帮助", "url": BASE + "/plugin/help"}], "themeMode": "auto",
                 "newsPage": {"title": "公告", "url": BASE + "/plugin/news"},
                 "customerService": {"type": "widget", "value": BASE + "/support"}}

@route("POST", "/test/app-config")
def test_app_config(req):
    STATE["app_config"] = req.body
    return 200, {}

def make_png(size=64, rgb=(0x2F, 0x6B, 0xFF)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + bytes(rgb) * size) * size  # each row: filter type 0, then RGB pixels
    ihdr = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)  # 8-bit truecolour
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")

route("GET", "/logo.png")(lambda req: Raw(200, make_png(), "image/png"))

@route("POST", "/api/v1/passport/auth/login")
def login(req):
    email, password = req.body.get("email"), req.body.get("password")
    with LOCK:
        if not email or STATE["accounts"].get(email) != password:
            return fail("账号或密码错误")
        return 200, new_session(email)

@route("POST", "/api/v1/passport/comm/sendEmailVerify")
def send_email_verify(req):
    email, scene = str(req.body.get("email") or "").strip(), req.body.get("scene")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        return fail("邮箱格式不正确")
    if scene not in ("register", "forgot"):
        return fail("scene must be register or forgot")
    code = f"{secrets.randbelow(10**6):06d}"
    with LOCK:
        STATE["mail"][(email, scene)] = STATE["mailbox"][email] = code
    return 200, {}

@route("GET", "/test/mailbox")
def test_mailbox(req):
    code = STATE["mailbox"].get(req.arg("email"))
    return (200, {"code": code}) if code else fail("no mail", 404)

@route("POST", "/api/v1/passport/auth/register")
@route("POST", "/api/v1/passport/auth/forget")
def register_or_forget(req):
    new = req.path.endswith("/register")
    email, password = str(req.body.get("email") or "").strip(), req.body.get("password")
    if not isinstance(password, str) or not password:
        return fail("请输入密码")
    with LOCK:
        if new and email in STATE["accounts"]:
            return fail("该邮箱已注册", 409)
        key = (email, "register" if new else "forgot")  # the code mailed last for this e-mail and scene
        if (not new and email not in STATE["accounts"]) or STATE["mail"].get(key) != str(req.body.get("emailCode")):
            return fail("验证码错误")
        del STATE["mail"][key]
        STATE["accounts"][email] = password
        return 200, (new_session(email) if new else {})

# ---- Gateway: user calls
@route("GET", "/api/v1/user/subscribe", user=True)
def subscribe(req, email):
    return 200, dict(STATE["subs"].get(email) or {"plan": "未订阅", "expiresAt": 0, "usedBytes": 0, "totalBytes": 0}, email=email)

@route("POST", "/test/subscription")
def test_subscription(req):
    b = req.body
    if not b.get("email"):
        return fail("email required")
    STATE["subs"][b["email"]] = dict({k: int(b.get(k) or 0) for k in ("expiresAt", "usedBytes", "totalBytes")},
                                     plan=str(b.get("plan", "")))
    return 200, {}

route("GET", "/api/v1/user/ui-ticket", user=True)(lambda req, email: (200, {"ticket": secrets.token_urlsafe(24)}))
route("GET", "/api/v1/user/panel-ticket", user=True)(
    lambda req, email: (200, {"url": BASE + "/panel", "ticket": secrets.token_urlsafe(24)}))

@route("GET", "/api/v1/user/notice-summary", user=True)
def notice_summary(req, email):
    notices = STATE["notices"]
    important = [n["text"] for n in notices if n["important"]]
    return 200, {"latestAt": notices[-1]["at"] if notices else 0, "important": important[-1] if important else None}

@route("POST", "/test/notice")
def test_notice(req):
    STATE["notices"].append({"at": int(time.time()), "text": str(req.body.get("text", "")),
                             "important": bool(req.body.get("important"))})
    return 200, {}

@route("GET", "/api/v1/client/node-tags", user=True)
def node_tags(req, email):
    return 200, {"labels": (load_nodes().get("tagLabels") or {}).get(req.arg("lang", "zh")) or {}}

@route("GET", "/api/v1/client/nodes", user=True)
def nodes(req, email):
    reason = STATE["revoked"].get(req.headers.get("X-Device-Id") or "")
    if reason is not None:
        return 403, {"code": "device_revoked", "detail": reason}
    data = load_nodes()
    return 200, {"nodes": data.get("nodes", []), "autoTag": data.get("autoTag"), "groupTags": data.get("groupTags", [])}

@route("POST", "/api/v1/user/log-password", user=True)
def log_password(req, email):
    return 200, {"ok": secrets.compare_digest(str(req.body.get("password", "")), STATE["log_password"])}

@route("POST", "/api/v1/user/delete", user=True)
def delete_account(req, email):
    with LOCK:
        if STATE["accounts"].get(email) != req.body.get("password"):
            return fail("密码错误")
        del STATE["accounts"][email]
        STATE["subs"].pop(email, None)
        for table in ("sessions", "sub_tokens"):
            STATE[table] = {t: e for t, e in STATE[table].items() if e != email}
    return 200, {}

route("POST", "/mp/collect")(lambda req: (204, None))  # analytics sink

@route("POST", "/test/revoke-device")
def test_revoke_device(req):
    with LOCK:
        STATE["revoked"][req.body.get("deviceId", "")] = req.body.get("reason") or "revoked"
    return 200, {}

@route("POST", "/test/expire-session")
def test_expire_session(req):
    with LOCK:
        STATE["sessions"].pop(req.body.get("token", ""), None)
    return 200, {}

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def dispatch(self, method):
        u = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        m = "GET" if method == "HEAD" else method
        fn, params = ROUTES.get((m, u.path)), {}
        for pm, rx, pfn in PATTERNS:
            hit = fn is None and pm == m and rx.match(u.path)
            if hit:
                fn, params = pfn, hit.groupdict()
        try:
            out = fn(Req(self, u.path, u.query, raw, params)) if fn else fail("not found", 404)
        except BadJson:
            out = fail("bad json")
        except Exception as e:  # keep serving; the caller sees a 500
            self.log_message("handler error: %r", e)
            out = fail(f"internal error: {e}", 500)
        if not isinstance(out, Raw) and len(out) == 2:
            body = b"" if out[1] is None else json.dumps(out[1], ensure_ascii=False).encode("utf-8")
            out = Raw(out[0], body, "application/json; charset=utf-8")
        elif not isinstance(out, Raw):
            out = Raw(*out)
        whole = isinstance(out.body, (bytes, bytearray))
        self.send_response(out.status)
        self.send_header("Content-Type", out.content_type)
        if whole and "Content-Length" not in out.headers:
            self.send_header("Content-Length", str(len(out.body)))
        elif not whole:  # streamed: the end of the body is the end of the connection
            out.headers.setdefault("Connection", "close")
            self.close_connection = True
        for k, v in out.headers.items():
            self.send_header(k, str(v))
        self.end_headers()
        for chunk in ([out.body] if whole else out.body) if method != "HEAD" else []:
            self.wfile.write(chunk)
            self.wfile.flush()

    def log_message(self, fmt, *args):
        sys.stderr.write("[account-server] " + (fmt % args) + "\n")

for _m in ("GET", "HEAD", "POST", "PUT", "DELETE"):
    setattr(Handler, "do_" + _m, lambda self, m=_m: self.dispatch(m))

def main():
    global BASE
    ap = argparse.ArgumentParser(description="account server stand-in (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--nodes")
    ap.add_argument("--user", action="append", default=[], help="EMAIL:PASSWORD")
    ap.add_argument("--code", action="append", default=[], help="an access code that is allowed")
    ap.add_argument("--blocked", action="append", default=[], help="CODE:REASON, an access code that is refused")
    ap.add_argument("--log-password", default="anynetgo-logs")
    res = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "resources")
    ap.add_argument("--rulesets", default=os.path.join(res, "rule-sets"), help="folder of <tag>.srs rule-set files")
    ap.add_argument("--mmdb", default=os.path.join(res, "GeoLite2-Country.mmdb"), help="the country database to serve")
    a = ap.parse_args()
    STATE["nodes_file"], STATE["log_password"] = a.nodes, a.log_password
    STATE["rulesets"], STATE["mmdb"] = a.rulesets, a.mmdb
    STATE["codes"].update(a.code)
    for pair, table in [(u, "accounts") for u in a.user] + [(b, "blocked") for b in a.blocked]:
        key, _, value = pair.partition(":")
        STATE[table][key] = value
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    BASE = f"http://127.0.0.1:{srv.server_address[1]}"
    # updates.py and geodata.py register their routes through this module: run as a script, make their
    # `import account_server` return this very module (BASE already set), then load them.
    sys.modules.setdefault("account_server", sys.modules[__name__])
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import updates, geodata  # noqa: F401,E401
    print(f"listening on {srv.server_address[1]}", flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
