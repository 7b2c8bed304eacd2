#!/usr/bin/env python3
"""Stand-in for the OpenAI Responses API that the real Codex CLI (npm @openai/codex) calls for
its answers; no OpenAI model can be had on this machine. Codex is pointed at it by a model
provider in its config.toml (in the guest: /root/.codex/config.toml):

  model_provider = "standin"
  [model_providers.standin]
  name = "Stand-in"
  base_url = "http://127.0.0.1:PORT/v1"
  wire_api = "responses"
  requires_openai_auth = true        # the key stored by `codex login --with-api-key`

It serves GET /v1/models and POST /v1/responses (server-sent events when "stream" is true). The
bearer token must be one of --key (any token when none is given). The answer is computed from
the request's input:
  * the input ends with function call outputs: the answer reports them ("`cmd` printed: ...");
  * the last user text has a line "run: CMD" and the exec_command tool is offered: a function
    call running CMD;
  * otherwise a text saying what was asked (word count and the text itself).

  python3 stubs/openai/server.py --port 8795 --key sk-dev
The first stdout line is `openai stub listening on http://127.0.0.1:PORT`.
"""
import json, os, re, sys, time, uuid

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "llmstub"))
from llmstub import ModelHandler, echo, pieces, serve

MODELS = ["stand-in", "stand-in-mini"]


def user_text(item):
    return "\n".join(c.get("text", "") for c in item.get("content") or [] if isinstance(c, dict) and c.get("type") in ("input_text", "text"))


def answer(body):
    """The output items of the reply."""
    items = [i for i in body.get("input") or [] if isinstance(i, dict)]
    tools = {t.get("name"): t for t in body.get("tools") or [] if t.get("type") == "function"}
    outputs = []
    for item in reversed(items):
        if item.get("type") != "function_call_output":
            break
        outputs.insert(0, item)
    model = body.get("model")
    if outputs:
        calls = {i.get("call_id"): i for i in items if i.get("type") == "function_call"}
        lines = []
        for out in outputs:
            call = calls.get(out.get("call_id"), {})
            try:
                what = json.loads(call.get("arguments") or "{}").get("cmd") or call.get("name")
            except ValueError:
                what = call.get("name")
            output = out.get("output")
            if not isinstance(output, str):
                output = json.dumps(output)
            lines.append("`%s` printed: %s" % (what, output.strip()))
        return [message("\n".join(lines))]
    text = ""
    for item in reversed(items):
        if item.get("type") == "message" and item.get("role") == "user":
            t = user_text(item).strip()
            if t and not t.startswith("<"):
                text = t
                break
    for line in text.splitlines():
        m = re.match(r"\s*run:\s*(.+)", line)
        if m and "exec_command" in tools:
            return [{"type": "function_call", "id": "fc_" + uuid.uuid4().hex[:20], "call_id": "call_" + uuid.uuid4().hex[:20],
                     "name": "exec_command", "arguments": json.dumps({"cmd": m.group(1).strip()}), "status": "completed"}]
    return [message(echo(model, text))]


def message(text):
    return {"type": "message", "id": "msg_" + uuid.uuid4().hex[:20], "role": "assistant", "status": "completed",
            "content": [{"type": "output_text", "text": text, "annotations": []}]}


class Handler(ModelHandler):
    auth_error = {"error": {"message": "Incorrect API key provided", "type": "invalid_request_error", "code": "invalid_api_key"}}

    def do_GET(self):
        if not self.authorized():
            return
        if self.path.split("?")[0] == "/v1/models":
            return self.send(200, {"object": "list", "data": [{"id": m, "object": "model", "owned_by": "stand-in"} for m in MODELS]})
        self.send(404, {"error": {"message": self.path}})

    def do_POST(self):
        body = self.body()
        if not self.authorized():
            return
        if self.path.split("?")[0] != "/v1/responses":
            return self.send(404, {"error": {"message": self.path}})
        output = answer(body)
        response = {"id": "resp_" + uuid.uuid4().hex[:20], "object": "response", "created_at": int(time.time()),
                    "model": body.get("model"), "status": "completed", "output": output,
                    "usage": {"input_tokens": len(json.dumps(body.get("input"))) // 4, "output_tokens": len(json.dumps(output)) // 4,
                              "total_tokens": 0, "input_tokens_details": {"cached_tokens": 0}, "output_tokens_details": {"reasoning_tokens": 0}}}
        if not body.get("stream"):
            return self.send(200, response)
        self.start_events()

        def event(name, data):
            data["type"] = name
            self.event(name, data)

        event("response.created", {"response": dict(response, status="in_progress", output=[])})
        for index, item in enumerate(output):
            if item["type"] == "message":
                event("response.output_item.added", {"output_index": index, "item": dict(item, content=[], status="in_progress")})
                for piece in pieces(item["content"][0]["text"]):
                    event("response.output_text.delta", {"output_index": index, "content_index": 0, "item_id": item["id"], "delta": piece})
            else:
                event("response.output_item.added", {"output_index": index, "item": item})
            event("response.output_item.done", {"output_index": index, "item": item})
        event("response.completed", {"response": response})


def main(argv=None):
    serve("openai", 8795, Handler, argv)


if __name__ == "__main__":
    main()
