#!/usr/bin/env python3
"""Stands in for the maker's update server, for trying the forced update on this machine.

Serves, on 127.0.0.1, /version.json describing one version (versionCode, versionName, url,
sha256 of the file as it was at start) and the file itself under its own name.
Usage: python3 stubs/update_server.py --port 8765 --version-code 2 --version-name 2.0 app.apk
"""
import argparse
import hashlib
import json
import os
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8765)
parser.add_argument("--version-code", type=int, required=True)
parser.add_argument("--version-name", required=True)
parser.add_argument("file")
args = parser.parse_args()

with open(args.file, "rb") as f:
    SHA256 = hashlib.sha256(f.read()).hexdigest()
NAME = urllib.parse.quote(os.path.basename(args.file))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/version.json":
            # The file's address is given through the host the client used.
            body = json.dumps({
                "versionCode": args.version_code,
                "versionName": args.version_name,
                "url": "http://%s/%s" % (self.headers["Host"], NAME),
                "sha256": SHA256,
            }).encode()
            kind = "application/json"
        elif self.path == "/" + NAME:
            # Read at each request: a file changed after start no longer matches its sha256.
            with open(args.file, "rb") as f:
                body = f.read()
            kind = "application/vnd.android.package-archive"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("serving version %s (%d) on http://127.0.0.1:%d/version.json"
      % (args.version_name, args.version_code, server.server_address[1]), flush=True)
server.serve_forever()
