#!/usr/bin/env python3
"""Stand-in for the LLMcode servers, which can't be had on this machine (their URLs in the app,
https://api.example and https://gateway.example, are placeholders). One process serves both:

* the account API the app's app.account.LlmcodeApi calls: email/password sign-in with an optional
  TOTP challenge (RFC 6238), Telegram sign-in (start with the llmcode_tg cookie, a bot page that
  confirms it, status polling), token refresh, /api/me, device keys (create/list/revoke), logout;
* the OpenAI-compatible gateway written into opencode.json as the `llmcode` provider:
  GET /v1/models and POST /v1/chat/completions (plain and streamed as server-sent events). No
  model can be had, so the answer is computed from the request's last user message. Cue words
  make it call a tool the request offers (an OpenAI tool call): "run-bash [COMMAND]" calls bash
  with COMMAND (default ls), "ask-question [OPTION...]" calls question with those options
  (default Yes No). When the tool's result comes back, the answer is computed from it.
  "stall-reply" holds a streamed answer for STALL_SECONDS (a model that stops answering).

State (accounts, hashed passwords, sessions, device keys) lives in memory. Accounts are the
stub's own, made from the command line:

  python3 stubs/llmcode/server.py --port 8787 --user dev@localhost:secret \\
      --totp-user totp@localhost:secret --gateway-key sk-dev
  python3 stubs/llmcode/server.py --totp BASE32SECRET   # prints the current TOTP code

The app is pointed at it by the system properties llmcode.api / llmcode.gateway or the environment
variables LLMCODE_API=http://127.0.0.1:8787 and LLMCODE_GATEWAY=http://127.0.0.1:8787/v1 (its own
URLs stay the defaults). The bot link of a Telegram login opens a page here that confirms it.

The first stdout line is `llmcode stub listening on http://127.0.0.1:PORT` (--port 0 picks a free
port); a line `totp EMAIL SECRET` follows for each --totp-user.
"""
import argparse, base64, hashlib, hmac, html, json, secrets, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ACCESS_TTL = 24 * 3600.0      # the app assumes 24 h for an access token
REFRESH_TTL = 30 * 24 * 3600.0
CHALLENGE_TTL = 300.0
KEY_LIMIT = 5


def now_ms():
    return int(time.time() * 1000)


def totp(secret_b32, at=None, step=30, digits=6):
    """RFC 6238 TOTP (HMAC-SHA1, 30 s steps, 6 digits)."""
    key = base64.b32decode(secret_b32.upper() + "=" * (-len(secret_b32) % 8))
    counter = int((time.time() if at is None else at) // step)
    mac = hmac.new(key, struct.pack(">Q", counter), hashlib.sha1).digest()
    off = mac[-1] & 0x0F
    code = (struct.unpack(">I", mac[off:off + 4])[0] & 0x7FFFFFFF) % (10 ** digits)
    return str(code).zfill(digits)


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000)


def digest(secret):
    return hashlib.sha256(secret.encode()).hexdigest()


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class Store:
    def __init__(self, models, gateway_keys, telegram_ttl):
        self.lock = threading.Lock()
        self.models = models
        self.gateway_keys = {digest(k) for k in gateway_keys}
        self.telegram_ttl = telegram_ttl
        self.accounts = {}      # account id -> account
        self.by_email = {}      # email -> account id
        self.by_telegram = {}   # telegram user name -> account id
        self.sessions = {}      # session id -> session
        self.challenges = {}    # challenge -> (account id, expires at)
        self.telegram = {}      # login code -> telegram login
        self.keys = {}          # key id -> device key

    def add_account(self, email=None, password=None, totp_secret=None, telegram=None):
        acc = {"id": "acc_" + secrets.token_hex(6), "user": "usr_" + secrets.token_hex(6),
               "email": email, "nickname": (email or telegram or "").split("@")[0],
               "emailVerified": email is not None, "balanceUsd": "5.00",
               "salt": secrets.token_bytes(16), "totp": totp_secret}
        if password is not None:
            acc["hash"] = hash_password(password, acc["salt"])
        self.accounts[acc["id"]] = acc
        if email:
            self.by_email[email.lower()] = acc["id"]
        if telegram:
            self.by_telegram[telegram] = acc["id"]
        return acc

    # --- sessions ------------------------------------------------------------------------------
    def open_session(self, acc):
        sid = secrets.token_hex(8)
        self.sessions[sid] = {"account": acc["id"], "revoked": False}
        return self.rotate(sid)

    def rotate(self, sid):
        s = self.sessions[sid]
        s["access"] = "at_%s.%s" % (sid, secrets.token_urlsafe(24))
        s["refresh"] = "rt_%s.%s" % (sid, secrets.token_urlsafe(32))
        s["access_exp"] = time.time() + ACCESS_TTL
        s["refresh_exp"] = time.time() + REFRESH_TTL
        acc = self.accounts[s["account"]]
        return {"access": s["access"], "refresh": s["refresh"], "userId": acc["user"],
                "accountId": acc["id"], "emailVerified": acc["emailVerified"]}

    def session_for(self, token, kind):
        """The live session whose current access (kind "access") or refresh token is `token`."""
        sid = (token or "")[3:].split(".")[0]
        s = self.sessions.get(sid)
        if (not s or s["revoked"] or not token or not hmac.compare_digest(s[kind], token)
                or time.time() > s[kind + "_exp"]):
            raise ApiError(401, "unauthorized", "Invalid or expired %s token." % kind)
        return sid, s

    def account_for_access(self, token):
        return self.accounts[self.session_for(token, "access")[1]["account"]]

    # --- device keys ---------------------------------------------------------------------------
    def key_view(self, k):
        return {"id": k["id"], "name": k["name"], "mask": k["mask"], "status": k["status"],
                "models": list(self.models), "createdAtMs": k["createdAtMs"]}

    def key_list(self, acc):
        return [self.key_view(k) for k in self.keys.values() if k["account"] == acc["id"]]

    def create_key(self, acc, name):
        if sum(1 for k in self.keys.values() if k["account"] == acc["id"] and k["status"] == "active") >= KEY_LIMIT:
            raise ApiError(409, "key_limit", "Key limit reached: revoke a device key first.")
        secret = "sk-llm-" + secrets.token_urlsafe(24)
        kid = "key_" + secrets.token_hex(6)
        self.keys[kid] = {"id": kid, "account": acc["id"], "name": name or "Device key",
                          "mask": secret[:7] + "…" + secret[-4:], "status": "active",
                          "createdAtMs": now_ms(), "hash": digest(secret)}
        return secret

    def gateway_auth(self, header):
        token = header[7:] if header and header.startswith("Bearer ") else ""
        h = digest(token)
        if h in self.gateway_keys:
            return None
        for k in self.keys.values():
            if k["status"] == "active" and hmac.compare_digest(k["hash"], h):
                return self.accounts[k["account"]]
        raise ApiError(401, "invalid_api_key", "Invalid or revoked API key.")


# Cue word in the last user text -> the tool the stand-in then calls (when the request offers it).
CUES = {"run-bash": "bash", "ask-question": "question"}
STALL_SECONDS = 120


def text_of(content):
    if isinstance(content, list):
        content = " ".join(p.get("text", "") for p in content if isinstance(p, dict) and p.get("type") == "text")
    return content.strip() if isinstance(content, str) else ""


def tool_call_for(messages, tools):
    """An OpenAI tool call when the last message is a user text with the cue of an offered tool."""
    last = messages[-1] if isinstance(messages[-1], dict) else {}
    text = text_of(last.get("content")) if last.get("role") == "user" else ""
    offered = {(t.get("function") or {}).get("name") for t in tools or [] if isinstance(t, dict)}
    for cue, tool in CUES.items():
        if cue in text and tool in offered:
            rest = text.split(cue, 1)[1].strip()
            if tool == "bash":
                args = {"command": rest or "ls", "description": "Run " + (rest or "ls")}
            else:
                labels = rest.split() or ["Yes", "No"]
                args = {"questions": [{"question": "Pick one of: " + ", ".join(labels), "header": "Pick",
                                       "options": [{"label": l, "description": "Answer " + l} for l in labels]}]}
            return {"id": "call_" + secrets.token_hex(8), "type": "function",
                    "function": {"name": tool, "arguments": json.dumps(args)}}
    return None


def answer_for(messages, model):
    """The stand-in reply: a plain text computed from a tool's result or the last user message."""
    last = messages[-1] if messages and isinstance(messages[-1], dict) else {}
    if last.get("role") == "tool":
        names = {c.get("id"): (c.get("function") or {}).get("name") for m in messages if isinstance(m, dict)
                 for c in m.get("tool_calls") or [] if isinstance(c, dict)}
        return "[%s stand-in] The %s tool returned: %s" % (
            model, names.get(last.get("tool_call_id"), "unknown"), text_of(last.get("content")))
    text = ""
    for m in reversed(messages or []):
        if isinstance(m, dict) and m.get("role") == "user":
            text = text_of(m.get("content"))
            break
    if not text:
        return "[%s stand-in] No user message." % model
    words = len(text.split())
    return "[%s stand-in] You wrote %d word%s (%d characters): %s" % (
        model, words, "" if words == 1 else "s", len(text), text)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, fmt % args))

    # --- plumbing ------------------------------------------------------------------------------
    def send(self, status, body, ctype="application/json", headers=()):
        data = body if isinstance(body, bytes) else (
            body.encode() if isinstance(body, str) else json.dumps(body).encode())
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if (self.headers.get("Content-Type") or "").startswith("application/x-www-form-urlencoded"):
            return {k: v[0] for k, v in parse_qs(raw.decode()).items()}
        try:
            data = json.loads(raw or b"{}")
        except ValueError:
            raise ApiError(400, "invalid_json", "Body is not JSON.")
        if not isinstance(data, dict):
            raise ApiError(400, "invalid_json", "Body must be a JSON object.")
        return data

    def cookies(self):
        out = {}
        for part in (self.headers.get("Cookie") or "").split(";"):
            if "=" in part:
                k, v = part.strip().split("=", 1)
                out[k] = v
        return out

    def bearer(self):
        h = self.headers.get("Authorization") or ""
        return h[7:] if h.startswith("Bearer ") else None

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        gateway = path.startswith("/v1/")
        try:
            with self.store.lock:
                route = ROUTES.get((method, path))
                if route is None and method == "POST" and path.startswith("/api/me/keys/") and path.endswith("/revoke"):
                    route, query["id"] = Handler.revoke_key, path.split("/")[4]
                if route is None:
                    raise ApiError(404, "not_found", "No route for %s %s." % (method, path))
                result = route(self, query)
            if callable(result):
                result()        # a streamed answer, written outside the lock
            elif result is not None:
                self.send(200, result)
        except ApiError as e:
            err = ({"error": {"message": e.message, "type": "invalid_request_error", "code": e.code}}
                   if gateway else {"error": e.code, "message": e.message})
            self.send(e.status, err)
        except Exception as e:  # a bug in the stub: answer 500 rather than drop the connection
            self.send(500, {"error": "internal", "message": repr(e)})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    # --- account API ---------------------------------------------------------------------------
    def login(self, q):
        b = self.body()
        email, password = str(b.get("email") or "").strip(), b.get("password")
        if not email or not isinstance(password, str) or not password:
            raise ApiError(400, "fields_required", "Email and password are required.")
        acc = self.store.accounts.get(self.store.by_email.get(email.lower()))
        if not acc or "hash" not in acc or not hmac.compare_digest(acc["hash"], hash_password(password, acc["salt"])):
            raise ApiError(401, "invalid_credentials", "Wrong email or password.")
        if acc["totp"]:
            challenge = "ch_" + secrets.token_urlsafe(18)
            self.store.challenges[challenge] = (acc["id"], time.time() + CHALLENGE_TTL)
            return {"totpRequired": True, "challenge": challenge, "message": "Enter the code from your authenticator app."}
        return self.store.open_session(acc)

    def two_factor(self, q):
        b = self.body()
        entry = self.store.challenges.get(str(b.get("challenge") or ""))
        if not entry or time.time() > entry[1]:
            self.store.challenges.pop(str(b.get("challenge") or ""), None)
            raise ApiError(401, "challenge_expired", "The sign-in challenge expired; sign in again.")
        acc = self.store.accounts[entry[0]]
        code = str(b.get("code") or "").strip()
        if code not in {totp(acc["totp"], time.time() + d) for d in (-30, 0, 30)}:
            raise ApiError(401, "totp_invalid", "Wrong authenticator code.")
        del self.store.challenges[b["challenge"]]
        return self.store.open_session(acc)

    def refresh(self, q):
        sid, _ = self.store.session_for(self.body().get("refresh"), "refresh")
        return self.store.rotate(sid)

    def logout(self, q):
        b = self.body()
        for kind in ("access", "refresh"):
            try:
                self.store.session_for(b.get(kind), kind)[1]["revoked"] = True
            except ApiError:
                pass
        return {"ok": True}

    def me(self, q):
        acc = self.store.account_for_access(self.bearer())
        return {"email": acc["email"], "nickname": acc["nickname"], "accountId": acc["id"],
                "emailVerified": acc["emailVerified"], "balanceUsd": acc["balanceUsd"]}

    def list_keys(self, q):
        return {"keys": self.store.key_list(self.store.account_for_access(self.bearer()))}

    def create_key(self, q):
        b = self.body()
        acc = self.store.account_for_access(b.get("access"))
        secret = self.store.create_key(acc, str(b.get("name") or "").strip())
        return {"keys": self.store.key_list(acc), "secret": secret, "message": "Key created."}

    def revoke_key(self, q):
        acc = self.store.account_for_access(self.body().get("access"))
        k = self.store.keys.get(q["id"])
        if not k or k["account"] != acc["id"]:
            raise ApiError(404, "key_not_found", "No such key.")
        k["status"] = "revoked"
        return {"ok": True}

    # --- Telegram sign-in: start, the bot's confirmation page, status ---------------------------
    def telegram_start(self, q):
        if self.body().get("consent") is not True:
            raise ApiError(400, "consent_required", "Consent is required.")
        code, nonce = secrets.token_hex(4).upper(), secrets.token_urlsafe(18)
        expires = now_ms() + int(self.store.telegram_ttl * 1000)
        self.store.telegram[code] = {"nonce": nonce, "expiresAtMs": expires, "account": None}
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        self.send(200, {"loginCode": code, "botUrl": "http://%s/telegram/bot?start=%s" % (host, code),
                        "expiresAtMs": expires},
                  headers=[("Set-Cookie", "llmcode_tg=%s; Path=/api/auth/telegram; HttpOnly" % nonce)])

    def telegram_status(self, q):
        t = self.store.telegram.get(q.get("code", ""))
        if not t or not hmac.compare_digest(t["nonce"], self.cookies().get("llmcode_tg", "")):
            raise ApiError(403, "forbidden", "Unknown login code or cookie.")
        if now_ms() >= t["expiresAtMs"]:
            del self.store.telegram[q["code"]]
            return {"status": "expired", "message": "The Telegram login expired."}
        if t["account"] is None:
            return {"status": "pending"}
        del self.store.telegram[q["code"]]      # the tokens are handed out once
        return dict(self.store.open_session(self.store.accounts[t["account"]]), status="confirmed")

    def telegram_bot(self, q):
        """What the Telegram bot does: the user confirms the login code as a Telegram user."""
        if self.command == "POST":
            q = self.body()
        code = q.get("start") or q.get("code") or ""
        t = self.store.telegram.get(code)
        if not t or now_ms() >= t["expiresAtMs"]:
            raise ApiError(404, "not_found", "Unknown or expired login code.")
        if self.command == "GET":
            page = ("<html><body><h3>LLMcode bot</h3><p>Sign in to LLMcode with code <b>%s</b>?</p>"
                    "<form method='post'><input type='hidden' name='code' value='%s'>"
                    "Telegram user <input name='username' value='tg_user'> <button>Confirm</button>"
                    "</form></body></html>") % (html.escape(code), html.escape(code))
            self.send(200, page, "text/html; charset=utf-8")
            return
        user = str(q.get("username") or "").strip()
        if not user:
            raise ApiError(400, "fields_required", "A Telegram user name is required.")
        aid = self.store.by_telegram.get(user) or self.store.add_account(telegram=user)["id"]
        t["account"] = aid
        self.send(200, "<html><body>Confirmed. Return to the app.</body></html>", "text/html; charset=utf-8")

    # --- OpenAI-compatible gateway -------------------------------------------------------------
    def models(self, q):
        self.store.gateway_auth(self.headers.get("Authorization"))
        return {"object": "list", "data": [
            {"id": m, "object": "model", "created": 0, "owned_by": "llmcode"} for m in self.store.models]}

    def chat(self, q):
        self.store.gateway_auth(self.headers.get("Authorization"))
        req = self.body()
        model = req.get("model")
        if model not in self.store.models:
            raise ApiError(404, "model_not_found", "The model %r does not exist." % model)
        if not isinstance(req.get("messages"), list) or not req["messages"]:
            raise ApiError(400, "invalid_request", "messages must be a non-empty array.")
        call = tool_call_for(req["messages"], req.get("tools"))
        answer = call["function"]["arguments"] if call else answer_for(req["messages"], model)
        prompt_tokens = sum(len(json.dumps(m.get("content", "")).split()) for m in req["messages"] if isinstance(m, dict))
        usage = {"prompt_tokens": prompt_tokens, "completion_tokens": len(answer.split()),
                 "total_tokens": prompt_tokens + len(answer.split())}
        cid, created = "chatcmpl-" + secrets.token_hex(12), int(time.time())
        if not req.get("stream"):
            message = ({"role": "assistant", "content": None, "tool_calls": [call]} if call
                       else {"role": "assistant", "content": answer})
            return {"id": cid, "object": "chat.completion", "created": created, "model": model,
                    "choices": [{"index": 0, "message": message,
                                 "finish_reason": "tool_calls" if call else "stop"}], "usage": usage}
        include_usage = bool((req.get("stream_options") or {}).get("include_usage"))

        stall = "stall-reply" in text_of((req["messages"][-1] or {}).get("content"))

        def stream():
            if stall:
                time.sleep(STALL_SECONDS)
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.send_header("Cache-Control", "no-cache")
            self.send_header("Connection", "close")
            self.end_headers()
            self.close_connection = True

            def chunk(delta, finish=None, **extra):
                c = {"id": cid, "object": "chat.completion.chunk", "created": created, "model": model,
                     "choices": [{"index": 0, "delta": delta, "finish_reason": finish}]}
                c.update(extra)
                self.wfile.write(b"data: " + json.dumps(c).encode() + b"\n\n")
                self.wfile.flush()

            if call:    # the call's id and name first, then its arguments
                fn = call["function"]
                chunk({"role": "assistant", "tool_calls": [
                    {"index": 0, "id": call["id"], "type": "function", "function": {"name": fn["name"], "arguments": ""}}]})
                chunk({"tool_calls": [{"index": 0, "function": {"arguments": fn["arguments"]}}]})
                chunk({}, "tool_calls")
            else:
                chunk({"role": "assistant", "content": ""})
                pieces = answer.split(" ")
                for i, p in enumerate(pieces):
                    chunk({"content": p if i == len(pieces) - 1 else p + " "})
                chunk({}, "stop")
            if include_usage:
                self.wfile.write(b"data: " + json.dumps({"id": cid, "object": "chat.completion.chunk", "created": created,
                                                         "model": model, "choices": [], "usage": usage}).encode() + b"\n\n")
            self.wfile.write(b"data: [DONE]\n\n")
            self.wfile.flush()
        return stream

ROUTES = {
    ("POST", "/api/auth/login"): Handler.login,
    ("POST", "/api/auth/2fa"): Handler.two_factor,
    ("POST", "/api/auth/refresh"): Handler.refresh,
    ("POST", "/api/auth/logout"): Handler.logout,
    ("POST", "/api/auth/telegram/start"): Handler.telegram_start,
    ("GET", "/api/auth/telegram/status"): Handler.telegram_status,
    ("GET", "/telegram/bot"): Handler.telegram_bot,
    ("POST", "/telegram/bot"): Handler.telegram_bot,
    ("GET", "/api/me"): Handler.me,
    ("GET", "/api/me/keys"): Handler.list_keys,
    ("POST", "/api/me/keys"): Handler.create_key,
    ("GET", "/v1/models"): Handler.models,
    ("POST", "/v1/chat/completions"): Handler.chat,
}


def main(argv=None):
    p = argparse.ArgumentParser(description="LLMcode account API + gateway stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8787)
    p.add_argument("--user", action="append", default=[], metavar="EMAIL:PASSWORD")
    p.add_argument("--totp-user", action="append", default=[], metavar="EMAIL:PASSWORD[:BASE32]")
    p.add_argument("--gateway-key", action="append", default=[], metavar="KEY",
                   help="an API key the gateway accepts besides the device keys it issues")
    p.add_argument("--models", default="llmcode-echo,deepseek-flash",
                   help="comma-separated model ids served by /v1/models")
    p.add_argument("--telegram-ttl", type=float, default=300.0, help="seconds a Telegram login lives")
    p.add_argument("--totp", metavar="BASE32", help="print the current TOTP code for a secret and exit")
    a = p.parse_args(argv)
    if a.totp:
        print(totp(a.totp))
        return
    store = Store([m.strip() for m in a.models.split(",") if m.strip()], a.gateway_key, a.telegram_ttl)
    for spec in a.user:
        email, password = spec.split(":", 1)
        store.add_account(email, password)
    for spec in a.totp_user:
        email, password, *rest = spec.split(":", 2)
        secret = rest[0] if rest else base64.b32encode(secrets.token_bytes(20)).decode()
        store.add_account(email, password, totp_secret=secret)
    Handler.store = store
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    server.daemon_threads = True
    print("llmcode stub listening on http://%s:%d" % (a.host, server.server_address[1]), flush=True)
    for acc in store.accounts.values():
        if acc["totp"]:
            print("totp %s %s" % (acc["email"], acc["totp"]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
