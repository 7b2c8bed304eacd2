#!/usr/bin/env python3
"""Stand-in for the Anthropic Messages API that the real Claude Code CLI (npm
@anthropic-ai/claude-code) calls for its answers; no Claude model can be had on this machine.
Point the CLI at it with ANTHROPIC_BASE_URL=http://127.0.0.1:PORT and ANTHROPIC_API_KEY=<--key>.

It serves POST /v1/messages (plain JSON or server-sent events when "stream" is true) and
POST /v1/messages/count_tokens. The answer is computed from the request:
  * the last user turn holds tool results: the answer reports them ("`cmd` printed: ...");
  * the last user text has a line "run: CMD" and the request offers the Bash tool: a Bash
    tool_use with that command;
  * a line "ask: QUESTION? A / B" and the AskUserQuestion tool is offered: an AskUserQuestion
    tool_use with that question and options;
  * a line "write: PATH: TEXT" and the Write tool is offered: a Write tool_use;
  * otherwise a text saying what was asked (word count and the text itself).

  python3 stubs/anthropic/server.py --port 8790 --key sk-ant-dev
The first stdout line is `anthropic stub listening on http://127.0.0.1:PORT`.
"""
import argparse, json, re, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def text_of(content):
    if isinstance(content, str):
        return content
    return "\n".join(b.get("text", "") for b in content or [] if isinstance(b, dict) and b.get("type") == "text")


def tool_results(content):
    return [b for b in content or [] if isinstance(b, dict) and b.get("type") == "tool_result"]


def result_text(block):
    c = block.get("content")
    return c if isinstance(c, str) else text_of(c)


def last_user_text(messages):
    """The last user text that is the person's own (not a system reminder)."""
    for m in reversed(messages):
        if m.get("role") != "user":
            continue
        parts = [m["content"]] if isinstance(m.get("content"), str) else [
            b.get("text", "") for b in m.get("content") or [] if isinstance(b, dict) and b.get("type") == "text"]
        parts = [p for p in parts if not p.lstrip().startswith("<")]
        if parts:
            return parts[-1].strip()
    return ""


def tool_uses(messages):
    """tool_use blocks of earlier assistant turns by id."""
    uses = {}
    for m in messages:
        if m.get("role") == "assistant" and isinstance(m.get("content"), list):
            for b in m["content"]:
                if isinstance(b, dict) and b.get("type") == "tool_use":
                    uses[b["id"]] = b
    return uses


def answer(body):
    """The content blocks of the reply and its stop reason."""
    messages = body.get("messages") or []
    tools = {t.get("name") for t in body.get("tools") or []}
    last = messages[-1] if messages else {}
    results = tool_results(last.get("content")) if last.get("role") == "user" else []
    if results:
        uses = tool_uses(messages)
        lines = []
        for r in results:
            use = uses.get(r.get("tool_use_id"), {})
            what = use.get("input", {}).get("command") or use.get("name", "tool")
            status = "failed" if r.get("is_error") else "printed"
            lines.append("`%s` %s: %s" % (what, status, result_text(r).strip()))
        return [{"type": "text", "text": "\n".join(lines)}], "end_turn"
    text = last_user_text(messages)
    for line in text.splitlines():
        m = re.match(r"\s*run:\s*(.+)", line)
        if m and "Bash" in tools:
            return [{"type": "tool_use", "id": "toolu_" + uuid.uuid4().hex[:20], "name": "Bash",
                     "input": {"command": m.group(1).strip(), "description": "Run " + m.group(1).strip()}}], "tool_use"
        m = re.match(r"\s*ask:\s*(.+?)\?\s*(.*)", line)
        if m and "AskUserQuestion" in tools:
            options = [o.strip() for o in m.group(2).split("/") if o.strip()] or ["Yes", "No"]
            question = m.group(1).strip() + "?"
            return [{"type": "tool_use", "id": "toolu_" + uuid.uuid4().hex[:20], "name": "AskUserQuestion",
                     "input": {"questions": [{"question": question, "header": question[:12], "multiSelect": False,
                                              "options": [{"label": o, "description": o} for o in options]}]}}], "tool_use"
        m = re.match(r"\s*write:\s*(\S+):\s*(.*)", line)
        if m and "Write" in tools:
            return [{"type": "tool_use", "id": "toolu_" + uuid.uuid4().hex[:20], "name": "Write",
                     "input": {"file_path": m.group(1), "content": m.group(2) + "\n"}}], "tool_use"
    if not text:
        return [{"type": "text", "text": "[%s stand-in] No question." % body.get("model")}], "end_turn"
    words = len(text.split())
    return [{"type": "text", "text": "[%s stand-in] You wrote %d word%s: %s" % (
        body.get("model"), words, "" if words == 1 else "s", text)}], "end_turn"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    key = None

    def log_message(self, fmt, *args):
        pass

    def send(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("content-length") or 0)) or b"{}")
        if self.key and self.headers.get("x-api-key") != self.key and self.headers.get("authorization") != "Bearer " + self.key:
            return self.send(401, {"type": "error", "error": {"type": "authentication_error", "message": "invalid x-api-key"}})
        path = self.path.split("?")[0]
        if path == "/v1/messages/count_tokens":
            return self.send(200, {"input_tokens": len(json.dumps(body)) // 4})
        if path != "/v1/messages":
            return self.send(404, {"type": "error", "error": {"type": "not_found_error", "message": path}})
        blocks, stop = answer(body)
        msg = {"id": "msg_" + uuid.uuid4().hex[:24], "type": "message", "role": "assistant", "model": body.get("model"),
               "content": blocks, "stop_reason": stop, "stop_sequence": None,
               "usage": {"input_tokens": len(json.dumps(body.get("messages"))) // 4, "output_tokens": len(json.dumps(blocks)) // 4}}
        if not body.get("stream"):
            return self.send(200, msg)
        self.send_response(200)
        self.send_header("content-type", "text/event-stream")
        self.send_header("cache-control", "no-cache")
        self.send_header("connection", "close")
        self.end_headers()

        def event(name, data):
            self.wfile.write(("event: %s\ndata: %s\n\n" % (name, json.dumps(data))).encode())
            self.wfile.flush()

        start = dict(msg, content=[], stop_reason=None, usage={"input_tokens": msg["usage"]["input_tokens"], "output_tokens": 1})
        event("message_start", {"type": "message_start", "message": start})
        for i, b in enumerate(blocks):
            if b["type"] == "text":
                event("content_block_start", {"type": "content_block_start", "index": i, "content_block": {"type": "text", "text": ""}})
                for piece in re.findall(r"\S+\s*|\s+", b["text"]):
                    event("content_block_delta", {"type": "content_block_delta", "index": i, "delta": {"type": "text_delta", "text": piece}})
            else:
                event("content_block_start", {"type": "content_block_start", "index": i,
                                              "content_block": {"type": "tool_use", "id": b["id"], "name": b["name"], "input": {}}})
                event("content_block_delta", {"type": "content_block_delta", "index": i,
                                              "delta": {"type": "input_json_delta", "partial_json": json.dumps(b["input"])}})
            event("content_block_stop", {"type": "content_block_stop", "index": i})
        event("message_delta", {"type": "message_delta", "delta": {"stop_reason": stop, "stop_sequence": None},
                                "usage": {"output_tokens": msg["usage"]["output_tokens"]}})
        event("message_stop", {"type": "message_stop"})
        self.close_connection = True


def main(argv=None):
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8790)
    p.add_argument("--key", default=None, help="the API key clients must send (any when omitted)")
    a = p.parse_args(argv)
    Handler.key = a.key
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("anthropic stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
