#!/usr/bin/env python3
# Stand-in for the operator's account/gateway server (sign-in, node list), used on Linux for tests and
# local runs. Listens on 127.0.0.1 only; accounts and sessions live in memory, nodes come from a file.
import argparse
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATE = {"accounts": {}, "sessions": {}, "sub_tokens": {}, "revoked": {}, "nodes_file": None}
LOCK = threading.Lock()
ROUTES = {}  # (method, path) -> handler(req) -> (status, json object)


def route(method, path):
    def register(fn):
        ROUTES[(method, path)] = fn
        return fn
    return register


class Req:
    def __init__(self, handler, path, query, body):
        self.headers, self.path, self.query, self.body = handler.headers, path, query, body

    def session(self):
        """E-mail of the session whose token is in the Authorization header, or None."""
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        return STATE["sessions"].get(token)


def load_nodes():
    data = {}
    if STATE["nodes_file"]:
        with open(STATE["nodes_file"], encoding="utf-8") as f:
            data = json.load(f)
    return {"nodes": data.get("nodes", []), "autoTag": data.get("autoTag"), "groupTags": data.get("groupTags", [])}


@route("POST", "/api/v1/passport/auth/login")
def login(req):
    email, password = req.body.get("email"), req.body.get("password")
    with LOCK:
        if not email or STATE["accounts"].get(email) != password:
            return 401, {"message": "账号或密码错误"}
        token, sub = secrets.token_hex(16), secrets.token_hex(16)
        STATE["sessions"][token] = email
        STATE["sub_tokens"][sub] = email
    return 200, {"token": token, "subToken": sub}


@route("GET", "/api/v1/client/nodes")
def nodes(req):
    if req.session() is None:
        return 401, {"message": "登录已过期"}
    reason = STATE["revoked"].get(req.headers.get("X-Device-Id") or "")
    if reason is not None:
        return 403, {"code": "device_revoked", "detail": reason}
    return 200, load_nodes()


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
        fn = ROUTES.get((method, u.path))
        try:
            body = json.loads(raw) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError("body is not an object")
        except ValueError:
            status, out = 400, {"message": "bad json"}
        else:
            if fn is None:
                status, out = 404, {"message": "not found"}
            else:
                status, out = fn(Req(self, u.path, parse_qs(u.query), body))
        data = json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def log_message(self, fmt, *args):
        sys.stderr.write("[account-server] " + (fmt % args) + "\n")


def main():
    ap = argparse.ArgumentParser(description="account server stand-in (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--nodes")
    ap.add_argument("--user", action="append", default=[], help="EMAIL:PASSWORD")
    a = ap.parse_args()
    STATE["nodes_file"] = a.nodes
    for u in a.user:
        email, _, password = u.partition(":")
        STATE["accounts"][email] = password
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print(f"listening on {srv.server_address[1]}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
