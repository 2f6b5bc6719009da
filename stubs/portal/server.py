#!/usr/bin/env python3
# Stand-in for the games portal's servers (m.games-portal.example: version file, games list, thumbnails;
# archive.games-portal.example: game archives; games-storage.example: offline copies), which can't be reached here.
# A small HTTPS file server: GET/HEAD https://<host>/<path> answers <folder>/<host without port>/<path>; the query
# string does not choose the file; 404 for what is not there.
# Usage: server.py [port=443] [folder=www beside this file] [cert=.run/portal.crt] [key=.run/portal.key]
import mimetypes
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 443
ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "www"))
CERT = sys.argv[3] if len(sys.argv) > 3 else os.path.join(HERE, ".run", "portal.crt")
KEY = sys.argv[4] if len(sys.argv) > 4 else os.path.join(HERE, ".run", "portal.key")


class PortalHandler(BaseHTTPRequestHandler):

    def find(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        path = os.path.abspath(os.path.join(ROOT, host, unquote(urlsplit(self.path).path).lstrip("/")))
        if not host or not path.startswith(os.path.join(ROOT, host) + os.sep) or not os.path.isfile(path):
            return None
        return path

    def answer(self, with_body):
        path = self.find()
        if path is None:
            self.send_error(404)
            return
        with open(path, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if with_body:
            self.wfile.write(body)

    def do_GET(self):
        self.answer(True)

    def do_HEAD(self):
        self.answer(False)


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(CERT, KEY)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), PortalHandler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("portal: serving %s on https://127.0.0.1:%d" % (ROOT, PORT), flush=True)
    server.serve_forever()
