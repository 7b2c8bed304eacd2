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
  * otherwise a text saying what was asked (word count and the text itself), signed "-- NAME"
    when the system prompt has a line "sign: NAME" (as Claude Code's --append-system-prompt adds it).

  python3 stubs/anthropic/server.py --port 8794 --key sk-ant-dev
The first stdout line is `anthropic stub listening on http://127.0.0.1:PORT`.
"""
import json, os, re, sys, uuid

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "llmstub"))
from llmstub import ModelHandler, echo, pieces, serve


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
    sign = re.search(r"^sign:\s*(.+)$", text_of(body.get("system")), re.M)
    return [{"type": "text", "text": echo(body.get("model"), text) + ("\n-- " + sign.group(1).strip() if sign else "")}], "end_turn"


class Handler(ModelHandler):
    auth_error = {"type": "error", "error": {"type": "authentication_error", "message": "invalid x-api-key"}}

    def do_POST(self):
        body = self.body()
        if not self.authorized():
            return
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
        self.start_events()
        event = self.event
        start = dict(msg, content=[], stop_reason=None, usage={"input_tokens": msg["usage"]["input_tokens"], "output_tokens": 1})
        event("message_start", {"type": "message_start", "message": start})
        for i, b in enumerate(blocks):
            if b["type"] == "text":
                event("content_block_start", {"type": "content_block_start", "index": i, "content_block": {"type": "text", "text": ""}})
                for piece in pieces(b["text"]):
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


def main(argv=None):
    serve("anthropic", 8794, Handler, argv)


if __name__ == "__main__":
    main()
