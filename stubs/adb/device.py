#!/usr/bin/env python3
"""Stand-in for an Android device with Wireless debugging on, for AndCode's ADB parts
(app.runtime.AdbClient), which no device can be had for on this machine.

It listens on 127.0.0.1 with two ports, as Android's Wireless debugging screen shows them:

* the connect port, which speaks the adb transport protocol to the adb server (Debian's `adb`):
  the server's CNXN is answered with an AUTH token; a signature made with a key that was paired
  (RSA PKCS#1 v1.5 over the token, checked against the public key) brings the device online with
  its own CNXN banner, any other key gets a new token, and a public key offered unsigned is
  never approved (Wireless debugging allows paired hosts only): the connection stays open,
  unauthorized, so `adb connect` reports it as such (closing it would race adb's check of the
  state and could show "connected"). Services (OPEN) are refused.
  So `adb connect`, `adb -s HOST:PORT get-state` and `adb disconnect` work against it.
* the pairing port, for `adb pair HOST:PORT CODE`, which Debian's adb (29.0.6) lacks: the
  stand-in `adb` next to this file (bin/adb) sends the code and the host's public key
  (~/.android/adbkey.pub) as one JSON line; a right code pairs the key (for this run).

  python3 stubs/adb/device.py [--port N] [--pair-port N] [--code 123456]

Ports 0 pick free ones; without --code a random six-digit code is made. The first stdout line
is `adb device stand-in: connect 127.0.0.1:PORT pair 127.0.0.1:PORT code CODE`.
"""
import argparse, base64, hmac, json, secrets, socketserver, struct, threading

CNXN, AUTH, OPEN, CLSE = 0x4E584E43, 0x48545541, 0x4E45504F, 0x45534C43
TOKEN, SIGNATURE, RSAPUBLICKEY = 1, 2, 3
VERSION, MAX_DATA = 0x01000001, 256 * 1024
SHA1_PREFIX = bytes.fromhex("3021300906052b0e03021a05000414")
BANNER = b"device::ro.product.name=andcode_standin;ro.product.model=AndCode_stand-in;" \
         b"ro.product.device=standin;features=shell_v2,cmd"

paired_keys = []  # (n, e) of every paired host key
lock = threading.Lock()


def parse_adb_public_key(text):
    """adb's key file: base64 of {u32 words, u32 n0inv, u32 n[words], u32 rr[words], u32 e} + name."""
    raw = base64.b64decode(text.strip().split()[0])
    words = struct.unpack_from("<I", raw, 0)[0]
    n = int.from_bytes(raw[8:8 + 4 * words], "little")
    e = struct.unpack_from("<I", raw, 8 + 8 * words)[0]
    return n, e


def signed_by(key, token, signature):
    n, e = key
    k = (n.bit_length() + 7) // 8
    if len(signature) != k:
        return False
    em = pow(int.from_bytes(signature, "big"), e, n).to_bytes(k, "big")
    digest = SHA1_PREFIX + token
    expected = b"\x00\x01" + b"\xff" * (k - 3 - len(digest)) + b"\x00" + digest
    return hmac.compare_digest(em, expected)


def packet(command, arg0, arg1, data=b""):
    return struct.pack("<6I", command, arg0, arg1, len(data), sum(data) & 0xFFFFFFFF,
                       command ^ 0xFFFFFFFF) + data


class Transport(socketserver.BaseRequestHandler):
    def read(self, size):
        buf = b""
        while len(buf) < size:
            chunk = self.request.recv(size - len(buf))
            if not chunk:
                raise EOFError
            buf += chunk
        return buf

    def handle(self):
        token = None
        try:
            while True:
                command, arg0, arg1, length, _, _ = struct.unpack("<6I", self.read(24))
                data = self.read(length) if length else b""
                if command == CNXN:
                    token = secrets.token_bytes(20)
                    self.request.sendall(packet(AUTH, TOKEN, 0, token))
                elif command == AUTH and arg0 == SIGNATURE and token is not None:
                    with lock:
                        ok = any(signed_by(key, token, data) for key in paired_keys)
                    if ok:
                        self.request.sendall(packet(CNXN, VERSION, MAX_DATA, BANNER))
                        print("host authorized", flush=True)
                    else:
                        token = secrets.token_bytes(20)
                        self.request.sendall(packet(AUTH, TOKEN, 0, token))
                elif command == AUTH and arg0 == RSAPUBLICKEY:
                    print("refused an unpaired host", flush=True)
                elif command == OPEN:
                    self.request.sendall(packet(CLSE, 0, arg0))
        except (EOFError, ConnectionError):
            pass


class Pairing(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            request = json.loads(self.rfile.readline().decode())
            ok = hmac.compare_digest(str(request.get("code", "")).encode(), self.server.code.encode())
            if ok:
                key = parse_adb_public_key(request["key"])
                with lock:
                    if key not in paired_keys:
                        paired_keys.append(key)
                print("paired a host", flush=True)
            answer = {"ok": True, "guid": self.server.guid} if ok else {"ok": False}
        except (ValueError, KeyError, struct.error):
            answer = {"ok": False}
        self.wfile.write((json.dumps(answer) + "\n").encode())


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--pair-port", type=int, default=0)
    parser.add_argument("--code", default=None)
    args = parser.parse_args()
    connect = Server(("127.0.0.1", args.port), Transport)
    pairing = Server(("127.0.0.1", args.pair_port), Pairing)
    pairing.code = args.code or "%06d" % secrets.randbelow(10 ** 6)
    pairing.guid = "adb-standin-" + secrets.token_hex(3)
    for server in (connect, pairing):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("adb device stand-in: connect 127.0.0.1:%d pair 127.0.0.1:%d code %s"
          % (connect.server_address[1], pairing.server_address[1], pairing.code), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
