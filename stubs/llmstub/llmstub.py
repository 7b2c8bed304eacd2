"""Request and auth handling that the model stand-ins stubs/anthropic (Messages API) and
stubs/openai (Responses API) share: the HTTP handler base (JSON bodies and replies, the API key
check, server-sent events), the text pieces a streamed answer is cut into, the echo answer, and
the command line (--port, --key) that starts a stand-in on 127.0.0.1. Not a server of its own.
"""
import argparse, json, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class ModelHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    keys = ()
    # the error body of a wrong or missing key, as the API answers it
    auth_error = {}

    def log_message(self, fmt, *args):
        pass

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("content-length") or 0)) or b"{}")

    def send(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        """True when the request carries one of the keys (x-api-key or a bearer token); else a 401 is sent."""
        bearer = self.headers.get("authorization", "")
        sent = self.headers.get("x-api-key") or (bearer[len("Bearer "):] if bearer.startswith("Bearer ") else None)
        if not self.keys or sent in self.keys:
            return True
        self.send(401, self.auth_error)
        return False

    def start_events(self):
        self.send_response(200)
        self.send_header("content-type", "text/event-stream")
        self.send_header("cache-control", "no-cache")
        self.send_header("connection", "close")
        self.end_headers()
        self.close_connection = True

    def event(self, name, data):
        self.wfile.write(("event: %s\ndata: %s\n\n" % (name, json.dumps(data))).encode())
        self.wfile.flush()


def pieces(text):
    """The word-sized deltas a streamed text is sent in."""
    return re.findall(r"\S+\s*|\s+", text)


def echo(model, text):
    """The answer to a plain question: what was asked, with its word count."""
    if not text:
        return "[%s stand-in] No question." % model
    words = len(text.split())
    return "[%s stand-in] You wrote %d word%s: %s" % (model, words, "" if words == 1 else "s", text)


def serve(name, default_port, handler, argv=None):
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=default_port)
    p.add_argument("--key", action="append", default=[], help="an API key clients may send (any when none)")
    a = p.parse_args(argv)
    handler.keys = tuple(a.key)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), handler)
    print("%s stub listening on http://127.0.0.1:%d" % (name, server.server_address[1]), flush=True)
    server.serve_forever()
