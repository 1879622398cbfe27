#!/usr/bin/env python3
"""Stand-in for the list service that Maui Activities reads (the real service can't be had here).

A small HTTP server on 127.0.0.1 port 80, and HTTPS on port 443 with the self-signed certificate in
stubs/listservice.pem (for api.listhub.example); stubs/hosts points the app's host names at it.
- /api/get/id/N/format/json (GET or POST): list N as [{"entry": {...}}, ...]; 404 for an unknown list.
- POST /api/put (form fields, over HTTPS only, as they carry the API key and the user's details):
  appends the entry to list `id` in memory and answers "List Updated"; an unknown list answers
  "List not found" with 404, a put over plain HTTP "HTTPS required" with 403.
- any other path (images under /public/uploads/lists/N/, the feeds): the file at that path under
  stubs/www, 404 when missing.
Lists are loaded at start from stubs/lists/N.json, each a JSON array of entries.
"""
import json
import mimetypes
import os
import re
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.realpath(__file__))
FILES = os.path.join(HERE, 'www')
LIST_PATH = re.compile(r'/api/get/id/(\d+)/format/json')


def load_lists():
    lists = {}
    for name in os.listdir(os.path.join(HERE, 'lists')):
        if name.endswith('.json'):
            with open(os.path.join(HERE, 'lists', name), encoding='utf-8') as f:
                lists[name[:-len('.json')]] = json.load(f)
    return lists


class ListService(BaseHTTPRequestHandler):
    lists = load_lists()
    lock = threading.Lock()

    def do_GET(self):
        path = urlsplit(self.path).path
        match = LIST_PATH.fullmatch(path)
        if match:
            self.send_list(match.group(1))
        else:
            self.send_file(path)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        match = LIST_PATH.fullmatch(path)
        if match:
            self.send_list(match.group(1))
        elif path == '/api/put':
            self.put(dict(parse_qsl(body, keep_blank_values=True)))
        else:
            self.send(404, 'text/plain', b'Not found')

    def send_list(self, list_id):
        with self.lock:
            entries = self.lists.get(list_id)
            if entries is None:
                self.send_json(404, 'List not found')
            else:
                self.send_json(200, [{'entry': entry} for entry in entries])

    def put(self, fields):
        if not isinstance(self.connection, ssl.SSLSocket):
            self.send_json(403, 'HTTPS required')
            return
        list_id = fields.pop('id', '')
        fields.pop('apikey', None)
        with self.lock:
            entries = self.lists.get(list_id)
            if entries is None:
                self.send_json(404, 'List not found')
                return
            fields['id'] = str(len(entries) + 1)
            entries.append(fields)
        self.send_json(200, 'List Updated')

    def send_file(self, path):
        file = os.path.realpath(os.path.join(FILES, path.lstrip('/')))
        if not file.startswith(FILES + os.sep) or not os.path.isfile(file):
            self.send(404, 'text/plain', b'Not found')
            return
        with open(file, 'rb') as f:
            self.send(200, mimetypes.guess_type(file)[0] or 'application/octet-stream', f.read())

    def send_json(self, status, value):
        self.send(status, 'application/json', json.dumps(value).encode('utf-8'))

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    https = ThreadingHTTPServer(('127.0.0.1', 443), ListService)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, 'listservice.pem'))
    https.socket = tls.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    ThreadingHTTPServer(('127.0.0.1', 80), ListService).serve_forever()
