#!/usr/bin/env python3
"""Stand-in for the speech services AndCode calls (OpenAI's and ElevenLabs' text-to-speech APIs),
on 127.0.0.1 only. It makes real audio from the request's text with espeak-ng and converts it with
sox (Debian packages espeak-ng, sox, libsox-fmt-mp3):

  POST /v1/audio/speech                 OpenAI: Authorization: Bearer KEY, JSON {model, input, voice,
                                        response_format: mp3 (the default)}; MP3 at 24 kHz
  POST /v1/text-to-speech/{voice_id}    ElevenLabs: xi-api-key: KEY, JSON {text, model_id}; MP3 at
                                        44.1 kHz, 128 kbit/s
  GET  /v1/models/{language}.zip        the on-device speech model of a language (the app's model
                                        downloads): a zip of espeak-ng's data for it (its dictionary
                                        and the phoneme tables), 404 for a language espeak-ng lacks

Each voice name or voice id picks one espeak-ng voice variant, so two voices sound different.
Errors answer in each service's JSON error shape (401 without a key, 400 for a bad body or voice).

The app is pointed at it by the system property speech.api or the environment variable
SPEECH_API=http://127.0.0.1:PORT (the services' own URLs stay the defaults).

The app is pointed at it for model downloads by the same setting.

Usage: python3 stubs/speech/server.py [--port N] [--openai-key K] [--elevenlabs-key K]
  --port 0 picks a free port; without a --*-key option any non-empty key is accepted.
The first stdout line is `speech stub listening on http://127.0.0.1:PORT`.
"""
import argparse
import hashlib
import io
import os
import json
import re
import subprocess
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

OPENAI_VOICES = {
    "alloy": "en+m3", "ash": "en+m1", "ballad": "en+m5", "coral": "en+f2", "echo": "en+m2",
    "fable": "en-gb+m4", "nova": "en+f3", "onyx": "en+m7", "sage": "en+f4", "shimmer": "en+f1",
    "verse": "en+m6",
}
VARIANTS = ["en+m1", "en+m2", "en+m3", "en+m4", "en+f1", "en+f2", "en+f3", "en+f4", "en-gb+m3", "en-gb+f2"]
MAX_INPUT = 4096


def synthesize(text, voice, rate, kbps=None):
    """espeak-ng speaks the text as WAV; sox turns it into MP3 at the asked rate."""
    wav = subprocess.run(["espeak-ng", "-v", voice, "--stdin", "--stdout"], input=text.encode(),
                         capture_output=True, check=True).stdout
    out = ["-t", "mp3"] + (["-C", str(kbps)] if kbps else [])
    return subprocess.run(["sox", "-t", "wav", "-", "-c", "1", "-r", str(rate)] + out + ["-"],
                          input=wav, capture_output=True, check=True).stdout


def espeak_data():
    """espeak-ng's data folder, as `espeak-ng --version` names it."""
    version = subprocess.run(["espeak-ng", "--version"], capture_output=True, text=True, check=True).stdout
    return version.split("Data at:", 1)[1].strip()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    keys = {"openai": None, "elevenlabs": None}

    def log_message(self, fmt, *args):
        sys.stderr.write("speech stub: " + (fmt % args) + "\n")

    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            value = json.loads(raw or b"null")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def key_ok(self, service, given):
        want = self.keys[service]
        return bool(given) and (want is None or given == want)

    def do_GET(self):
        match = re.fullmatch(r"/v1/models/([a-z]{2,3}(?:-[A-Za-z0-9]+)?)\.zip", urlsplit(self.path).path)
        if not match:
            return self.send(404, {"error": "no route " + self.path})
        language = match.group(1).split("-")[0]
        data = espeak_data()
        files = [language + "_dict", "phondata", "phonindex", "phontab", "intonations"]
        if not os.path.isfile(os.path.join(data, files[0])):
            return self.send(404, {"error": "no speech model for language " + match.group(1)})
        out = io.BytesIO()
        with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as archive:
            for name in files:
                archive.write(os.path.join(data, name), name)
        self.send(200, out.getvalue(), "application/zip")

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path == "/v1/audio/speech":
            return self.openai()
        match = re.fullmatch(r"/v1/text-to-speech/([^/]+)", url.path)
        if match:
            return self.elevenlabs(match.group(1))
        self.send(404, {"error": {"message": "no route " + url.path, "type": "invalid_request_error"}})

    def openai(self):
        def error(status, message, code=None):
            self.send(status, {"error": {"message": message, "type": "invalid_request_error", "param": None, "code": code}})
        req = self.body()  # read first, so a refused request leaves the kept-alive connection clean
        auth = self.headers.get("Authorization", "")
        if not self.key_ok("openai", auth[7:].strip() if auth.startswith("Bearer ") else ""):
            return error(401, "missing or wrong API key", "invalid_api_key")
        if req is None:
            return error(400, "the body must be a JSON object")
        text, voice, model = req.get("input"), req.get("voice"), req.get("model")
        fmt = req.get("response_format") or "mp3"
        if not isinstance(model, str) or not model:
            return error(400, "model is required")
        if not isinstance(text, str) or not text.strip():
            return error(400, "input is required")
        if len(text) > MAX_INPUT:
            return error(400, "input is longer than %d characters" % MAX_INPUT)
        if voice not in OPENAI_VOICES:
            return error(400, "unknown voice %r; one of %s" % (voice, ", ".join(sorted(OPENAI_VOICES))))
        if fmt != "mp3":
            return error(400, "unsupported response_format %r" % fmt)
        self.send(200, synthesize(text, OPENAI_VOICES[voice], 24000), "audio/mpeg")

    def elevenlabs(self, voice_id):
        def error(status, status_name, message):
            self.send(status, {"detail": {"status": status_name, "message": message}})
        req = self.body()  # read first, so a refused request leaves the kept-alive connection clean
        if not self.key_ok("elevenlabs", self.headers.get("xi-api-key", "")):
            return error(401, "invalid_api_key", "missing or wrong xi-api-key")
        if req is None or not isinstance(req.get("text"), str) or not req["text"].strip():
            return error(400, "invalid_request", "text is required")
        variant = VARIANTS[int(hashlib.sha256(voice_id.encode()).hexdigest(), 16) % len(VARIANTS)]
        self.send(200, synthesize(req["text"], variant, 44100, 128), "audio/mpeg")


def main():
    parser = argparse.ArgumentParser(description="speech services stand-in")
    parser.add_argument("--port", type=int, default=8791)
    parser.add_argument("--openai-key")
    parser.add_argument("--elevenlabs-key")
    args = parser.parse_args()
    Handler.keys = {"openai": args.openai_key, "elevenlabs": args.elevenlabs_key}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("speech stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
