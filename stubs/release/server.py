#!/usr/bin/env python3
"""Stand-in for the release server the app's local runtime installer downloads from (the app's own
download base is a placeholder that can't be had here). It serves, on loopback:

* GET /manifest.json  the download manifest the installer reads: a JSON object keyed by Android
  ABI (this machine's, x86_64 or arm64-v8a, or the one --abi names), each value a LocalRuntimeArchitecture
  {"alpineUrl", "alpineSha256", "openCodeUrl", "openCodeSha256"} naming the two files below with
  their SHA-256 digests (lowercase hex), computed from the files when the server starts;
* GET /rootfs.tar.gz and GET /opencode  the files themselves, from --dir (stubs/release/build by
  default, made by build.sh);
* GET /antigravity/releases/latest  the Antigravity CLI's latest release in the GitHub form its
  ReleaseClient reads: {"tag_name", "assets": [{"name", "size", "browser_download_url",
  "digest": "sha256:<hex>"}]}, one agy_cli_linux_<arm64|x64>.tar.gz per architecture, each holding
  the agy stand-in (stubs/agy/agy, a shell script), packed when the server starts; and
  GET /agy_cli_linux_<arch>.tar.gz  those archives.

  python3 stubs/release/server.py --port 8790 [--dir stubs/release/build] [--abi NAME]

The first stdout line is `release stub listening on http://127.0.0.1:PORT` (--port 0 picks a free
port). Point the app at it with the preference local_runtime_download_base = that URL.
"""
import argparse, hashlib, io, json, os, platform, shutil, sys, tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = ("rootfs.tar.gz", "opencode")
ABIS = {"x86_64": "x86_64", "amd64": "x86_64", "aarch64": "arm64-v8a", "arm64": "arm64-v8a"}


def sha256(path):
    digest = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 20), b""):
            digest.update(chunk)
    return digest.hexdigest()


def main():
    parser = argparse.ArgumentParser(description="AndCode local runtime release stub")
    parser.add_argument("--port", type=int, default=8790)
    parser.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "build"))
    parser.add_argument("--abi", help="the ABI the app reports, when it is not this machine's")
    args = parser.parse_args()
    folder = os.path.abspath(args.dir)
    missing = [name for name in FILES if not os.path.isfile(os.path.join(folder, name))]
    if missing:
        sys.exit("missing %s in %s: run stubs/release/build.sh" % (", ".join(missing), folder))
    digests = {name: sha256(os.path.join(folder, name)) for name in FILES}
    abi = args.abi or ABIS.get(platform.machine().lower(), platform.machine())
    agy_script = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "agy", "agy")
    agy = {}
    for arch in ("arm64", "x64"):
        packed = io.BytesIO()
        with tarfile.open(fileobj=packed, mode="w:gz") as tar:
            tar.add(agy_script, arcname="agy", filter=lambda info: info.replace(mode=0o755, uid=0, gid=0))
        agy["agy_cli_linux_%s.tar.gz" % arch] = packed.getvalue()

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, *args):
            pass

        def do_GET(self):
            path = self.path.split("?", 1)[0]
            if path == "/manifest.json":
                base = "http://127.0.0.1:%d" % self.server.server_address[1]
                body = json.dumps({abi: {
                    "alpineUrl": base + "/rootfs.tar.gz",
                    "alpineSha256": digests["rootfs.tar.gz"],
                    "openCodeUrl": base + "/opencode",
                    "openCodeSha256": digests["opencode"],
                }}).encode()
                self.send_response(200)
                self.send_header("Content-Type", "application/json")
                self.send_header("Content-Length", str(len(body)))
                self.end_headers()
                self.wfile.write(body)
            elif path == "/antigravity/releases/latest":
                base = "http://127.0.0.1:%d" % self.server.server_address[1]
                body = json.dumps({"tag_name": "v0.1.0-standin", "assets": [
                    {"name": name, "size": len(data), "browser_download_url": base + "/" + name,
                     "digest": "sha256:" + hashlib.sha256(data).hexdigest()} for name, data in agy.items()]}).encode()
                self.send_response(200)
                self.send_header("Content-Type", "application/json")
                self.send_header("Content-Length", str(len(body)))
                self.end_headers()
                self.wfile.write(body)
            elif path.lstrip("/") in agy:
                data = agy[path.lstrip("/")]
                self.send_response(200)
                self.send_header("Content-Type", "application/gzip")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                self.wfile.write(data)
            elif path.lstrip("/") in FILES:
                file_path = os.path.join(folder, path.lstrip("/"))
                self.send_response(200)
                self.send_header("Content-Type", "application/octet-stream")
                self.send_header("Content-Length", str(os.path.getsize(file_path)))
                self.end_headers()
                with open(file_path, "rb") as f:
                    shutil.copyfileobj(f, self.wfile, 1 << 20)
            else:
                body = b"not found"
                self.send_response(404)
                self.send_header("Content-Length", str(len(body)))
                self.end_headers()
                self.wfile.write(body)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("release stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
