#!/usr/bin/env python3
"""Stand-in for GitHub (github.com and api.github.com), which can't be had on this machine. One
process serves what the app calls and what it needs to have something to show:

* the OAuth device flow (github.com): POST /login/device/code gives a device and a user code,
  the user enters the user code on the page GET/POST /login/device and approves (or denies), and
  POST /login/oauth/access_token answers authorization_pending / slow_down / expired_token /
  access_denied until then, and the access token after (RFC 8628, GitHub's error names);
* the REST API (api.github.com) with that token (`Authorization: Bearer|token TOKEN`):
  GET /user; GET /user/repos (affiliation, visibility, sort, direction, per_page, page);
  POST /user/repos (auto_init makes a first commit); pull requests: POST /repos/{o}/{r}/pulls,
  GET /repos/{o}/{r}/pulls (state, head), GET /repos/{o}/{r}/pulls/{n}, PUT /repos/{o}/{r}/pulls/{n}/merge (a merge commit);
* git over smart HTTP (`git clone/push http://127.0.0.1:PORT/{owner}/{repo}.git`, user any name,
  password the token) through git's own http-backend, so repositories hold real commits and a
  pull request's additions, deletions, commits and mergeability are computed with git from its
  branches.

Accounts are the stub's own, named on the command line; the approval page asks which one signs
in. State (accounts, tokens, repositories, pull requests) is kept in STATE/state.json and the
repositories as bare git repositories under STATE/repos, so it survives a restart:

  python3 stubs/github/server.py --port 8792 --user octocat:"The Octocat" --user hubot \\
      [--state DIR] [--interval 5]

The first stdout line is `github stub listening on http://127.0.0.1:PORT` (--port 0 picks a free
port). The app reaches it through the github.api and github.web settings (see the README).
"""
import argparse, base64, datetime, html, json, os, re, secrets, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

USER_CODE_CHARS = "BCDFGHJKLMNPQRSTVWXZ"
DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"


def iso(t):
    return datetime.datetime.fromtimestamp(t, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class ApiError(Exception):
    def __init__(self, status, message, errors=None):
        super().__init__(message)
        self.status, self.message, self.errors = status, message, errors


def git(repo_dir, *args, env=None, check=True, stdin=None):
    e = dict(os.environ, **(env or {}))
    p = subprocess.run(["git", "--git-dir", repo_dir] + list(args), input=stdin, capture_output=True, env=e)
    if check and p.returncode != 0:
        raise ApiError(500, "git %s failed: %s" % (args[0], p.stderr.decode(errors="replace").strip()))
    return p


class Store:
    def __init__(self, root, logins, interval):
        self.lock = threading.RLock()
        self.root = root
        self.interval = interval
        self.devices = {}  # device code -> pending authorization (kept in memory, like GitHub's 15 min)
        os.makedirs(os.path.join(root, "repos"), exist_ok=True)
        path = os.path.join(root, "state.json")
        if os.path.exists(path):
            with open(path) as f:
                self.data = json.load(f)
        else:
            self.data = {"next_id": 1, "users": {}, "tokens": {}, "repos": {}}
        for spec in logins:
            login, _, name = spec.partition(":")
            if login not in self.data["users"]:
                self.data["users"][login] = {"login": login, "id": self.next_id(), "name": name or None,
                                             "created_at": iso(time.time())}
        self.save()

    def next_id(self):
        n = self.data["next_id"]
        self.data["next_id"] = n + 1
        return n

    def save(self):
        tmp = os.path.join(self.root, "state.json.tmp")
        with open(tmp, "w") as f:
            json.dump(self.data, f, indent=1)
        os.replace(tmp, os.path.join(self.root, "state.json"))

    # --- device flow ---------------------------------------------------------------------------
    def device_code(self, client_id, scope):
        code = secrets.token_hex(20)
        user_code = "".join(secrets.choice(USER_CODE_CHARS) for _ in range(8))
        user_code = user_code[:4] + "-" + user_code[4:]
        self.devices[code] = {"user_code": user_code, "client_id": client_id, "scope": scope or "",
                              "expires": time.time() + 900, "interval": self.interval,
                              "last_poll": 0.0, "login": None, "denied": False}
        return code, self.devices[code]

    def decide(self, user_code, login, approve):
        """The user's answer on the device page; returns an error text or None."""
        user_code = user_code.strip().upper()
        if len(user_code) == 8:
            user_code = user_code[:4] + "-" + user_code[4:]
        for d in self.devices.values():
            if d["user_code"] == user_code and time.time() < d["expires"] and not d["login"] and not d["denied"]:
                if not approve:
                    d["denied"] = True
                    return None
                if login not in self.data["users"]:
                    return "No such account: %s" % login
                d["login"] = login
                return None
        return "That code is not valid or has expired."

    def poll(self, client_id, device_code, grant_type):
        """One access_token request: (token fields) or raises ApiError(200, error name)."""
        if grant_type != DEVICE_GRANT:
            raise ApiError(200, "unsupported_grant_type")
        d = self.devices.get(device_code)
        if d is None:
            raise ApiError(200, "incorrect_device_code")
        if d["client_id"] != client_id:
            raise ApiError(200, "incorrect_client_credentials")
        now = time.time()
        if now >= d["expires"]:
            del self.devices[device_code]
            raise ApiError(200, "expired_token")
        if d["denied"]:
            del self.devices[device_code]
            raise ApiError(200, "access_denied")
        if now - d["last_poll"] < d["interval"] - 0.2:
            d["interval"] += 5
            d["last_poll"] = now
            raise ApiError(200, "slow_down", {"interval": d["interval"]})
        d["last_poll"] = now
        if not d["login"]:
            raise ApiError(200, "authorization_pending")
        del self.devices[device_code]
        token = "gho_" + secrets.token_urlsafe(27)
        self.data["tokens"][token] = {"login": d["login"], "scope": d["scope"]}
        self.save()
        return {"access_token": token, "token_type": "bearer", "scope": d["scope"]}

    def user_for(self, token):
        t = self.data["tokens"].get(token or "")
        return self.data["users"][t["login"]] if t else None

    # --- repositories --------------------------------------------------------------------------
    def repo_dir(self, full_name):
        return os.path.join(self.root, "repos", full_name + ".git")

    def repo(self, owner, name, viewer):
        r = self.data["repos"].get("%s/%s" % (owner, name))
        if r is None or (r["private"] and not self.can_read(r, viewer)):
            raise ApiError(404, "Not Found")
        return r

    def can_read(self, r, viewer):
        return not r["private"] or (viewer is not None and self.can_push(r, viewer))

    def can_push(self, r, viewer):
        return viewer is not None and viewer["login"] == r["owner"]

    def create_repo(self, owner, body):
        name = (body.get("name") or "").strip()
        if not re.fullmatch(r"[A-Za-z0-9_.-]+", name) or name in (".", ".."):
            raise ApiError(422, "Repository creation failed.", [{"resource": "Repository", "field": "name", "code": "invalid"}])
        full = "%s/%s" % (owner["login"], name)
        if full in self.data["repos"]:
            raise ApiError(422, "Repository creation failed.",
                           [{"resource": "Repository", "field": "name", "code": "custom",
                             "message": "name already exists on this account"}])
        d = self.repo_dir(full)
        os.makedirs(os.path.dirname(d), exist_ok=True)
        subprocess.run(["git", "init", "-q", "--bare", "-b", "main", d], check=True)
        git(d, "config", "http.receivepack", "true")
        now = time.time()
        r = {"id": self.next_id(), "name": name, "owner": owner["login"], "private": bool(body.get("private")),
             "description": body.get("description"), "default_branch": "main",
             "created": now, "updated": now, "pushed": None, "pulls": [], "next_number": 1}
        if body.get("auto_init"):
            env = self.git_identity(owner)
            blob = git(d, "hash-object", "-w", "--stdin", stdin=("# %s\n" % name).encode()).stdout.decode().strip()
            tree = git(d, "mktree", stdin=("100644 blob %s\tREADME.md\n" % blob).encode()).stdout.decode().strip()
            commit = git(d, "commit-tree", tree, "-m", "Initial commit", env=env).stdout.decode().strip()
            git(d, "update-ref", "refs/heads/main", commit)
            r["pushed"] = now
        self.data["repos"][full] = r
        self.save()
        return r

    def git_identity(self, user):
        email = "%d+%s@users.noreply.github.local" % (user["id"], user["login"])
        name = user.get("name") or user["login"]
        return {"GIT_AUTHOR_NAME": name, "GIT_AUTHOR_EMAIL": email,
                "GIT_COMMITTER_NAME": name, "GIT_COMMITTER_EMAIL": email}

    def branch_sha(self, r, branch):
        p = git(self.repo_dir("%s/%s" % (r["owner"], r["name"])), "rev-parse", "--verify", "-q",
                "refs/heads/" + branch, check=False)
        return p.stdout.decode().strip() if p.returncode == 0 else None

    # --- pull requests -------------------------------------------------------------------------
    def branch_name(self, r, spec):
        """`branch` or `owner:branch` of the same repository (forks are not kept here)."""
        if ":" in spec:
            owner, _, spec = spec.partition(":")
            if owner != r["owner"]:
                raise ApiError(422, "Validation Failed", [{"resource": "PullRequest", "field": "head", "code": "invalid"}])
        return spec

    def create_pull(self, r, viewer, body):
        title = (body.get("title") or "").strip()
        head = self.branch_name(r, body.get("head") or "")
        base = body.get("base") or ""
        errors = []
        if not title:
            errors.append({"resource": "PullRequest", "field": "title", "code": "missing_field"})
        for field, branch in (("head", head), ("base", base)):
            if not branch or self.branch_sha(r, branch) is None:
                errors.append({"resource": "PullRequest", "field": field, "code": "invalid"})
        if errors:
            raise ApiError(422, "Validation Failed", errors)
        for p in r["pulls"]:
            if p["state"] == "open" and p["head"] == head and p["base"] == base:
                raise ApiError(422, "Validation Failed", [{"resource": "PullRequest", "code": "custom",
                               "message": "A pull request already exists for %s:%s." % (r["owner"], head)}])
        stats = self.diff_stats(r, base, head)
        if stats["commits"] == 0:
            raise ApiError(422, "Validation Failed", [{"resource": "PullRequest", "code": "custom",
                           "message": "No commits between %s and %s" % (base, head)}])
        now = time.time()
        p = {"id": self.next_id(), "number": r["next_number"], "title": title, "body": body.get("body"),
             "user": viewer["login"], "head": head, "base": base, "draft": bool(body.get("draft")),
             "state": "open", "merged": False, "created": now, "updated": now, "closed": None,
             "merged_at": None, "merged_by": None, "merge_commit_sha": None, "frozen": None}
        r["next_number"] += 1
        r["pulls"].append(p)
        r["updated"] = now
        self.save()
        return p

    def pull(self, r, number):
        for p in r["pulls"]:
            if p["number"] == number:
                return p
        raise ApiError(404, "Not Found")

    def diff_stats(self, r, base, head):
        """Counts git gives for an open pull request: the changes on head since it left base."""
        d = self.repo_dir("%s/%s" % (r["owner"], r["name"]))
        base_sha, head_sha = self.branch_sha(r, base), self.branch_sha(r, head)
        if base_sha is None or head_sha is None:
            return {"base_sha": base_sha, "head_sha": head_sha, "additions": 0, "deletions": 0,
                    "changed_files": 0, "commits": 0, "mergeable": None}
        merge_base = git(d, "merge-base", base_sha, head_sha, check=False).stdout.decode().strip() or base_sha
        additions = deletions = files = 0
        for line in git(d, "diff", "--numstat", merge_base, head_sha).stdout.decode().splitlines():
            added, removed, _ = line.split("\t", 2)
            files += 1
            if added != "-":
                additions += int(added)
                deletions += int(removed)
        commits = int(git(d, "rev-list", "--count", "%s..%s" % (base_sha, head_sha)).stdout.decode().strip())
        clean = git(d, "merge-tree", "--write-tree", base_sha, head_sha, check=False).returncode == 0
        return {"base_sha": base_sha, "head_sha": head_sha, "additions": additions, "deletions": deletions,
                "changed_files": files, "commits": commits, "mergeable": clean}

    def merge_pull(self, r, p, viewer):
        if not self.can_push(r, viewer):
            raise ApiError(403, "Must have push access to merge this pull request.")
        if p["state"] != "open":
            raise ApiError(405, "Pull Request is not mergeable")
        stats = self.diff_stats(r, p["base"], p["head"])
        if not stats["mergeable"]:
            raise ApiError(405, "Pull Request is not mergeable")
        d = self.repo_dir("%s/%s" % (r["owner"], r["name"]))
        tree = git(d, "merge-tree", "--write-tree", stats["base_sha"], stats["head_sha"]).stdout.decode().split()[0]
        message = "Merge pull request #%d from %s/%s\n\n%s" % (p["number"], r["owner"], p["head"], p["title"])
        sha = git(d, "commit-tree", tree, "-p", stats["base_sha"], "-p", stats["head_sha"], "-m", message,
                  env=self.git_identity(viewer)).stdout.decode().strip()
        git(d, "update-ref", "refs/heads/" + p["base"], sha, stats["base_sha"])
        now = time.time()
        p.update({"state": "closed", "merged": True, "closed": now, "merged_at": now, "updated": now,
                  "merged_by": viewer["login"], "merge_commit_sha": sha, "frozen": stats})
        r["updated"] = r["pushed"] = now
        self.save()
        return {"sha": sha, "merged": True, "message": "Pull Request successfully merged"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, fmt % args))

    # --- plumbing ------------------------------------------------------------------------------
    @property
    def base(self):
        return "http://%s" % (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def body_bytes(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def params(self):
        """Form or JSON body fields merged over the query string (GitHub's login endpoints take both)."""
        query = {k: v[-1] for k, v in parse_qs(urlsplit(self.path).query).items()}
        raw = self.body_bytes()
        if raw:
            if (self.headers.get("Content-Type") or "").startswith("application/json"):
                query.update(json.loads(raw.decode() or "{}"))
            else:
                query.update({k: v[-1] for k, v in parse_qs(raw.decode()).items()})
        return query

    def json_body(self):
        raw = self.body_bytes()
        try:
            return json.loads(raw.decode() or "{}")
        except ValueError:
            raise ApiError(400, "Problems parsing JSON")

    def send(self, status, body, content_type="application/json; charset=utf-8", headers=None):
        data = body if isinstance(body, bytes) else (json.dumps(body) if not isinstance(body, str) else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        auth = self.headers.get("Authorization") or ""
        scheme, _, value = auth.partition(" ")
        if scheme.lower() in ("bearer", "token"):
            return value.strip()
        if scheme.lower() == "basic":
            try:
                return base64.b64decode(value).decode().partition(":")[2]
            except ValueError:
                return None
        return None

    def viewer(self, required=True):
        token = self.token()
        user = self.store.user_for(token)
        if token and user is None or required and user is None:
            raise ApiError(401, "Requires authentication" if not token else "Bad credentials")
        return user

    # --- views ---------------------------------------------------------------------------------
    def user_view(self, u, full=False):
        v = {"login": u["login"], "id": u["id"], "type": "User", "site_admin": False,
             "url": "%s/users/%s" % (self.base, u["login"]), "html_url": "%s/%s" % (self.base, u["login"])}
        if full:
            owned = [r for r in self.store.data["repos"].values() if r["owner"] == u["login"]]
            v.update({"name": u.get("name"), "created_at": u["created_at"],
                      "public_repos": sum(1 for r in owned if not r["private"]),
                      "total_private_repos": sum(1 for r in owned if r["private"])})
        return v

    def repo_view(self, r, viewer):
        full = "%s/%s" % (r["owner"], r["name"])
        owner = self.store.data["users"][r["owner"]]
        push = self.store.can_push(r, viewer)
        return {"id": r["id"], "name": r["name"], "full_name": full, "owner": self.user_view(owner),
                "private": r["private"], "visibility": "private" if r["private"] else "public",
                "description": r["description"], "fork": False,
                "url": "%s/repos/%s" % (self.base, full), "html_url": "%s/%s" % (self.base, full),
                "clone_url": "%s/%s.git" % (self.base, full), "default_branch": r["default_branch"],
                "created_at": iso(r["created"]), "updated_at": iso(r["updated"]),
                "pushed_at": iso(r["pushed"]) if r["pushed"] else None,
                "permissions": {"admin": viewer is not None and viewer["login"] == r["owner"],
                                "push": push, "pull": self.store.can_read(r, viewer)}}

    def pull_view(self, r, p):
        stats = p["frozen"] or self.store.diff_stats(r, p["base"], p["head"])
        full = "%s/%s" % (r["owner"], r["name"])
        user = self.user_view(self.store.data["users"][p["user"]])
        return {"id": p["id"], "number": p["number"], "state": p["state"], "title": p["title"], "body": p["body"],
                "draft": p["draft"], "user": user, "locked": False,
                "url": "%s/repos/%s/pulls/%d" % (self.base, full, p["number"]),
                "html_url": "%s/%s/pull/%d" % (self.base, full, p["number"]),
                "created_at": iso(p["created"]), "updated_at": iso(p["updated"]),
                "closed_at": iso(p["closed"]) if p["closed"] else None,
                "merged_at": iso(p["merged_at"]) if p["merged_at"] else None,
                "merge_commit_sha": p["merge_commit_sha"], "merged": p["merged"],
                "merged_by": self.user_view(self.store.data["users"][p["merged_by"]]) if p["merged_by"] else None,
                "mergeable": stats["mergeable"] if p["state"] == "open" else None,
                "mergeable_state": ("clean" if stats["mergeable"] else "dirty") if p["state"] == "open" else "unknown",
                "head": {"ref": p["head"], "sha": stats["head_sha"], "label": "%s:%s" % (r["owner"], p["head"])},
                "base": {"ref": p["base"], "sha": stats["base_sha"], "label": "%s:%s" % (r["owner"], p["base"])},
                "commits": stats["commits"], "additions": stats["additions"], "deletions": stats["deletions"],
                "changed_files": stats["changed_files"]}

    # --- dispatch ------------------------------------------------------------------------------
    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def do_PUT(self):
        self.dispatch()

    def dispatch(self):
        path = urlsplit(self.path).path
        try:
            if re.fullmatch(r"/[^/]+/[^/]+\.git/.*", path):
                return self.git_http(path)
            with self.store.lock:
                self.route(path)
        except ApiError as e:
            if self.is_login(path):
                self.login_reply(dict({"error": e.message}, **(e.errors or {})))
            else:
                body = {"message": e.message, "documentation_url": "https://docs.github.com/rest"}
                if e.errors:
                    body["errors"] = e.errors
                self.send(e.status, body)

    @staticmethod
    def is_login(path):
        return path in ("/login/device/code", "/login/oauth/access_token")

    def login_reply(self, fields):
        if "application/json" in (self.headers.get("Accept") or ""):
            self.send(200, fields)
        else:
            from urllib.parse import urlencode
            self.send(200, urlencode(fields), "application/x-www-form-urlencoded; charset=utf-8")

    def route(self, path):
        m, s = self.command, self.store
        if m == "POST" and path == "/login/device/code":
            q = self.params()
            code, d = s.device_code(q.get("client_id"), q.get("scope"))
            return self.login_reply({"device_code": code, "user_code": d["user_code"],
                                     "verification_uri": self.base + "/login/device",
                                     "expires_in": int(d["expires"] - time.time()), "interval": d["interval"]})
        if m == "POST" and path == "/login/oauth/access_token":
            q = self.params()
            return self.login_reply(s.poll(q.get("client_id"), q.get("device_code"), q.get("grant_type")))
        if path == "/login/device" and m == "GET":
            return self.device_page()
        if path == "/login/device" and m == "POST":
            q = self.params()
            error = s.decide(q.get("user_code", ""), q.get("login", ""), q.get("action", "approve") != "deny")
            if error:
                return self.device_page(error, 400)
            done = "Device denied." if q.get("action") == "deny" else "Congratulations, you're all set! Your device is now connected."
            return self.send(200, "<!doctype html><title>Device activation</title><p>%s</p>" % html.escape(done),
                             "text/html; charset=utf-8")

        if m == "GET" and path == "/user":
            return self.send(200, self.user_view(self.viewer(), full=True))
        if m == "GET" and path == "/user/repos":
            return self.list_repos(self.viewer())
        if m == "POST" and path == "/user/repos":
            viewer = self.viewer()
            return self.send(201, self.repo_view(s.create_repo(viewer, self.json_body()), viewer))

        parts = path.strip("/").split("/")
        if len(parts) >= 3 and parts[0] == "repos":
            viewer = self.viewer(required=m != "GET")
            r = s.repo(parts[1], parts[2], viewer)
            rest = parts[3:]
            if rest == ["pulls"] and m == "POST":
                return self.send(201, self.pull_view(r, s.create_pull(r, viewer, self.json_body())))
            if rest == ["pulls"] and m == "GET":
                return self.list_pulls(r)
            if len(rest) >= 2 and rest[0] == "pulls" and rest[1].isdigit():
                p = s.pull(r, int(rest[1]))
                if len(rest) == 2 and m == "GET":
                    return self.send(200, self.pull_view(r, p))
                if rest[2:] == ["merge"] and m == "PUT":
                    return self.send(200, s.merge_pull(r, p, viewer))
        raise ApiError(404, "Not Found")

    def device_page(self, error=None, status=200):
        users = "".join('<option value="%s">%s</option>' % (html.escape(u), html.escape(u))
                        for u in self.store.data["users"])
        page = ("<!doctype html><title>Device activation</title><h1>Device activation</h1>%s"
                '<form method="post" action="/login/device"><label>Code <input name="user_code" '
                'placeholder="XXXX-XXXX"></label> <label>Account <select name="login">%s</select></label> '
                '<button name="action" value="approve">Authorize</button> '
                '<button name="action" value="deny">Cancel</button></form>'
                % ('<p class="error">%s</p>' % html.escape(error) if error else "", users))
        self.send(status, page, "text/html; charset=utf-8")

    def query(self):
        return {k: v[-1] for k, v in parse_qs(urlsplit(self.path).query).items()}

    def page_of(self, items):
        q = self.query()
        per_page = max(1, min(100, int(q.get("per_page", 30))))
        page = max(1, int(q.get("page", 1)))
        return items[(page - 1) * per_page: page * per_page]

    def list_repos(self, viewer):
        q = self.query()
        affiliation = set((q.get("affiliation") or "owner,collaborator,organization_member").split(","))
        visibility = q.get("visibility", "all")
        repos = []
        for r in self.store.data["repos"].values():
            if not (r["owner"] == viewer["login"] and "owner" in affiliation):
                continue
            if visibility != "all" and (visibility == "private") != r["private"]:
                continue
            repos.append(r)
        sort = q.get("sort", "full_name")
        key = {"created": lambda r: r["created"], "updated": lambda r: r["updated"],
               "pushed": lambda r: r["pushed"] or 0}.get(sort, lambda r: ("%s/%s" % (r["owner"], r["name"])).lower())
        descending = q.get("direction", "asc" if sort == "full_name" else "desc") == "desc"
        repos.sort(key=key, reverse=descending)
        self.send(200, [self.repo_view(r, viewer) for r in self.page_of(repos)])

    def list_pulls(self, r):
        q = self.query()
        state = q.get("state", "open")
        head = q.get("head")
        pulls = [p for p in r["pulls"] if (state == "all" or p["state"] == state)
                 and (head is None or "%s:%s" % (r["owner"], p["head"]) == head)]
        self.send(200, [self.pull_view(r, p) for p in self.page_of(pulls)])

    # --- git smart HTTP ------------------------------------------------------------------------
    def git_http(self, path):
        owner, name = path.strip("/").split("/")[:2]
        name = name[:-4]
        service = self.query().get("service") or path.rsplit("/", 1)[-1]
        with self.store.lock:
            user = self.store.user_for(self.token())
            r = self.store.data["repos"].get("%s/%s" % (owner, name))
            push = service == "git-receive-pack"
            allowed = r is not None and (self.store.can_push(r, user) if push else self.store.can_read(r, user))
        if not allowed:
            if user is None:
                return self.send(401, "Authentication required\n", "text/plain",
                                 {"WWW-Authenticate": 'Basic realm="GitHub"'})
            return self.send(404, "Repository not found.\n", "text/plain")
        body = self.body_bytes()
        env = dict(os.environ, GIT_PROJECT_ROOT=os.path.join(self.store.root, "repos"), GIT_HTTP_EXPORT_ALL="1",
                   PATH_INFO=path, QUERY_STRING=urlsplit(self.path).query, REQUEST_METHOD=self.command,
                   CONTENT_TYPE=self.headers.get("Content-Type") or "", CONTENT_LENGTH=str(len(body)),
                   REMOTE_USER=user["login"] if user else "", REMOTE_ADDR=self.client_address[0])
        for header in ("Content-Encoding", "Git-Protocol"):
            if self.headers.get(header):
                env["HTTP_" + header.upper().replace("-", "_")] = self.headers[header]
        if user:
            env.update(self.store.git_identity(user))
        out = subprocess.run(["git", "http-backend"], input=body, capture_output=True, env=env).stdout
        head, _, payload = out.partition(b"\r\n\r\n")
        if not _:
            head, _, payload = out.partition(b"\n\n")
        status, headers = 200, {}
        for line in head.decode(errors="replace").splitlines():
            k, _, v = line.partition(":")
            if k.lower() == "status":
                status = int(v.strip().split()[0])
            elif k:
                headers[k.strip()] = v.strip()
        content_type = headers.pop("Content-Type", "application/octet-stream")
        if push and self.command == "POST" and status == 200:
            with self.store.lock:
                r["updated"] = r["pushed"] = time.time()
                self.store.save()
        self.send(status, payload, content_type, headers)


def main(argv=None):
    p = argparse.ArgumentParser(description="GitHub stand-in: device-flow sign-in, REST API subset, git over HTTP")
    p.add_argument("--port", type=int, default=8792)
    p.add_argument("--state", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "state"))
    p.add_argument("--user", action="append", default=[], metavar="LOGIN[:NAME]")
    p.add_argument("--interval", type=int, default=5, help="device-flow polling interval in seconds")
    a = p.parse_args(argv)
    Handler.store = Store(a.state, a.user, a.interval)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    print("github stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
