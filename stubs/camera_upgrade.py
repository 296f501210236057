#!/usr/bin/env python3
"""Stand-in for the C10 Pro / C12 camera's upgrade endpoint (the real camera can't be had here).

Its ports equal the SDK's own (UDP 12580 and 5000), so it runs in the network namespace of stubs/netns.py
as the peer 10.88.0.N. It serves FTP on port 21 (Debian's python3-pyftpdlib) for the user root / solokey
into DIR, and on UDP 12580 answers AT+UPGRADE/<md5>/<name> (OK when DIR/<name> has that md5, then it
installs it: the camera's version becomes the text of the uploaded zip's "version" entry) and AT+INFO with
its version; on UDP 5000 it answers the #TP version read (#TPUD2rVER) with its version.
Run as root:  python3 stubs/camera_upgrade.py N DIR [VERSION]    (VERSION: the version before the upgrade)
"""
import hashlib
import os
import socket
import sys
import threading
import time
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
NS_MARK = "RCSDK_IN_NETNS"
INSTALL_SECONDS = 2


def log(*args):
    print(*args, flush=True)


def tp_reply(key, value):
    """A #TP line as the camera sends it: '#TPDU' L 'r' KEY VALUE CS, CS the byte sum of what precedes it."""
    text = "#TPDU%X" % (len(value) & 0xF) + "r" + key + value
    return text + "%02X" % (sum(text.encode()) & 0xFF)


class Camera:
    def __init__(self, host, home, version):
        self.host, self.home, self.version = host, home, version
        self.installing = False

    def install(self, name):
        with zipfile.ZipFile(os.path.join(self.home, name)) as z:
            new = "".join(z.read("version").decode().splitlines())
        self.installing = True
        log("installing", name, "version", new)
        time.sleep(INSTALL_SECONDS)
        self.version, self.installing = new, False
        log("version", new)

    def on_control(self, s, text, peer):
        if text.startswith("AT+UPGRADE/"):
            _, md5, name = text.split("/", 2)
            path = os.path.join(self.home, os.path.basename(name))
            ok = os.path.isfile(path) and hashlib.md5(open(path, "rb").read()).hexdigest() == md5.lower()
            try:
                ok = ok and zipfile.is_zipfile(path) and "version" in zipfile.ZipFile(path).namelist()
            except OSError:
                ok = False
            s.sendto(("AT+UPGRADE OK\r\n" if ok else "AT+UPGRADE ERROR\r\n").encode(), peer)
            if ok:
                threading.Thread(target=self.install, args=(name,), daemon=True).start()
        elif text.startswith("AT+INFO") and not self.installing:
            s.sendto(("AT+INFO -v%s\r\n" % self.version).encode(), peer)

    def on_data(self, s, text, peer):
        if text.upper().startswith("#TPUD2RVER") and not self.installing:
            s.sendto(tp_reply("VER", self.version).encode(), peer)

    def udp(self, port, handle):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.bind((self.host, port))

        def run():
            while True:
                data, peer = s.recvfrom(65536)
                text = data.decode(errors="replace").strip()
                log("udp", port, "from %s:%d" % peer, text)
                handle(s, text, peer)

        threading.Thread(target=run, daemon=True).start()


def main(argv):
    n, home = int(argv[0]), os.path.abspath(argv[1])
    if os.environ.get(NS_MARK) is None:
        import netns
        netns.ensure(n)
        python = sys.executable
        try:
            import pyftpdlib  # noqa: F401
        except ImportError:
            python = "/usr/bin/python3"  # Debian's python3-pyftpdlib belongs to Debian's python
        os.environ[NS_MARK] = "1"
        os.execvp("ip", ["ip", "netns", "exec", netns.NS, python, os.path.abspath(__file__)] + argv)
    from pyftpdlib.authorizers import DummyAuthorizer
    from pyftpdlib.handlers import FTPHandler
    from pyftpdlib.servers import FTPServer
    import logging
    logging.basicConfig(level=logging.INFO, stream=sys.stdout, format="ftp %(message)s")
    import netns
    host = netns.address(n)
    os.makedirs(home, exist_ok=True)
    camera = Camera(host, home, argv[2] if len(argv) > 2 else "1.0.0")
    camera.udp(12580, camera.on_control)
    camera.udp(5000, camera.on_data)
    authorizer = DummyAuthorizer()
    authorizer.add_user("root", "solokey", home, perm="elradfmwMT")
    handler = FTPHandler
    handler.authorizer = authorizer
    server = FTPServer((host, 21), handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    log("ready", host, home, "version", camera.version)
    for line in sys.stdin:
        log("control", line.strip())
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1:])
