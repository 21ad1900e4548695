#!/usr/bin/env python3
"""Stands in for the Solsalix relay server and the update server (DESIGN.md, stubs/relay/).

The relay does the real store-and-forward work for the native core, in memory: per-device
mailboxes, invite codes with an expiry, and small blobs (avatars, attachments). Every licence,
passport, purchase, logo-code, seats and capacity endpoint refuses with HTTP 403 and the
`{"prichina": ...}` body the callers parse; the update endpoints answer that there is no update.

    python3 stubs/relay/relay.py --port 8787     (--port 0 picks a free port)

It prints `relay listening on http://127.0.0.1:PORT` and flushes. The API (used only by the core):

  GET    /v1/ping                          200 {"ok": true, "now": unix}
  POST   /v1/mbox/<device>                 body = message bytes        -> 200 {"seq": n}
  GET    /v1/mbox/<device>?after=N&wait=MS 200 frames: u64 seq, u32 len, bytes (big-endian), each
                                           message with seq > N; waits up to MS ms for one
  DELETE /v1/mbox/<device>?upto=N          drops messages with seq <= N -> 200 {"left": k}
  PUT    /v1/invite/<CODE>?ttl=S           body = opaque payload -> 201, 409 if the code is live
  GET    /v1/invite/<CODE>                 200 payload + X-Expires-In, 404 unknown, 410 expired
  DELETE /v1/invite/<CODE>                 consumes: as GET, then the code is gone
  PUT    /v1/blob/<id>  /  GET /v1/blob/<id>   bytes in, bytes out (404 unknown)
  POST   /v1/turn/<call id>                body = the call's delivery grant -> 200 text lines
                                           url=turn:..., username=, password= (HMAC of the name), expires=
  POST   /v1/seats/check, /v1/capacity/*   403 {"prichina": "neveren"}
  *      /v1/ekzemplyar/logotip, /v1/brand/code      403 {"prichina": "neveren"}
  *      /v1/ekzemplyar/*, any other POST            403 {"prichina": "otkazano"} (never retried)
  GET    /update/<lang>.json?v=V           200 {"version": V, ...}: the current version, no update
  GET    /version.json                     200 {"platforms": {"android": {"targets": []}}}
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MAX_BODY = 16 << 20
MAX_MBOX = 10000
CODE = re.compile(r"^[1-9A-NP-Z]{8}$")
NAME = re.compile(r"^[0-9A-Za-z_-]{1,64}$")

lock = threading.Condition()
mboxes = {}  # device -> [next_seq, [(seq, bytes)]]
invites = {}  # code -> (expires_at, payload)
blobs = {}  # id -> bytes


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "SolsalixRelayStub/1"

    def log_message(self, fmt, *args):  # quiet unless asked
        if self.server.verbose:
            sys.stderr.write("relay: " + fmt % args + "\n")

    def send(self, code, body=b"", ctype="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def refuse(self, reason):
        self.send(403, {"prichina": reason})

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        if n < 0 or n > MAX_BODY:
            raise ValueError("body too large")
        return self.rfile.read(n) if n else b""

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        try:
            url = urlparse(self.path)
            q = {k: v[-1] for k, v in parse_qs(url.query).items()}
            parts = [p for p in url.path.split("/") if p]
            data = self.body() if method in ("POST", "PUT") else b""
            self.dispatch(method, url.path, parts, q, data)
        except (ValueError, KeyError) as e:
            self.send(400, {"error": str(e)})

    def dispatch(self, method, path, parts, q, data):
        head = parts[:2]
        if path in ("/v1/ekzemplyar/logotip", "/v1/brand/code") or head in (["v1", "seats"], ["v1", "capacity"]):
            return self.refuse("neveren")
        if head == ["v1", "ekzemplyar"]:
            return self.refuse("otkazano")
        if method == "GET" and path == "/version.json":
            return self.send(200, {"platforms": {"android": {"targets": []}}})
        if method == "GET" and path.endswith(".json"):
            return self.send(200, {"version": q.get("v", "0.0.0"), "notes": "", "platforms": {}})
        if method == "GET" and path == "/v1/ping":
            return self.send(200, {"ok": True, "now": int(time.time())})
        if len(parts) == 3 and parts[0] == "v1" and NAME.match(parts[2]):
            kind, key = parts[1], parts[2]
            if kind == "mbox":
                return self.mbox(method, key, q, data)
            if kind == "invite" and CODE.match(key):
                return self.invite(method, key, q, data)
            if kind == "blob":
                return self.blob(method, key, data)
            if kind == "turn" and method == "POST" and data:
                return self.turn(key)
        if method == "POST":
            return self.refuse("otkazano")
        self.send(404, {"error": "not found"})

    def mbox(self, method, dev, q, data):
        with lock:
            box = mboxes.setdefault(dev, [1, []])
            if method == "POST":
                if len(box[1]) >= MAX_MBOX:
                    return self.send(507, {"error": "mailbox full"})
                seq = box[0]
                box[0] += 1
                box[1].append((seq, data))
                lock.notify_all()
                return self.send(200, {"seq": seq})
            if method == "GET":
                after = int(q.get("after", 0))
                deadline = time.monotonic() + min(int(q.get("wait", 0)), 30000) / 1000
                while not any(s > after for s, _ in box[1]) and time.monotonic() < deadline:
                    lock.wait(deadline - time.monotonic())
                out = b"".join(struct.pack(">QI", s, len(m)) + m for s, m in box[1] if s > after)
                return self.send(200, out, "application/octet-stream")
            if method == "DELETE":
                upto = int(q.get("upto", 0))
                box[1] = [(s, m) for s, m in box[1] if s > upto]
                return self.send(200, {"left": len(box[1])})
        self.send(405, {"error": "method"})

    def invite(self, method, code, q, data):
        now = time.time()
        with lock:
            cur = invites.get(code)
            if method == "PUT":
                ttl = int(q.get("ttl", 600))
                if not 0 < ttl <= 7 * 86400:
                    raise ValueError("ttl")
                if cur and cur[0] > now:
                    return self.send(409, {"prichina": "zanyat"})
                invites[code] = (now + ttl, data)
                return self.send(201, {"expires_in": ttl})
            if method not in ("GET", "DELETE"):
                return self.send(405, {"error": "method"})
            if cur is None:
                return self.send(404, {"prichina": "net"})
            if cur[0] <= now:
                invites.pop(code, None)
                return self.send(410, {"prichina": "istek"})
            if method == "DELETE":
                invites.pop(code, None)
        self.send(200, cur[1], "application/octet-stream", [("X-Expires-In", str(int(cur[0] - now)))])

    def blob(self, method, key, data):
        with lock:
            if method == "PUT":
                blobs[key] = data
                return self.send(201, {"size": len(data)})
            if method == "GET" and key in blobs:
                return self.send(200, blobs[key], "application/octet-stream")
        self.send(404 if method == "GET" else 405, {"error": "blob"})

    def turn(self, call):
        """Time-limited TURN credentials in the usual REST form: the name carries the expiry."""
        expires = int(time.time()) + 3600
        name = "%d:%s" % (expires, call)
        key = base64.b64encode(hmac.new(TURN_SECRET, name.encode(), hashlib.sha1).digest()).decode()
        host = self.server.server_address[0]
        text = "url=turn:%s:3478?transport=udp\nurl=turns:%s:5349?transport=tcp\nusername=%s\npassword=%s\nexpires=%d\n" % (
            host, host, name, key, expires)
        self.send(200, text.encode(), "text/plain")


TURN_SECRET = os.urandom(32)


def main():
    ap = argparse.ArgumentParser(description="Solsalix relay stand-in")
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--verbose", action="store_true")
    a = ap.parse_args()
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    srv.verbose = a.verbose
    print("relay listening on http://%s:%d" % (a.host, srv.server_address[1]), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
