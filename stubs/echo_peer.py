#!/usr/bin/env python3
"""Stand-in for the device at the far end of a raw pipeline: it sends back every byte it receives.

Run:  python3 stubs/echo_peer.py SPEC...   with each SPEC one of
  pty:PATH           a pty whose slave is linked at PATH (a serial pipeline opens PATH)
  udp:HOST:PORT      a UDP socket; each datagram goes back to its sender
  tcp:HOST:PORT      a TCP server; each connection gets its bytes back (also the USB-serial driver stand-in's device)
  --ns N             first moves into the network namespace of stubs/netns.py as its peer 10.88.0.N
                     (for peers whose port equals the SDK's own, e.g. the default pipelines' UDP 14550/14551)
Prints "ready" once serving and one line per chunk received.
"""
import os
import socket
import sys
import threading

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import rc_device  # noqa: E402


def log(*args):
    print(*args, flush=True)


def serve_pty(path):
    master, slave = rc_device.open_pty(path)

    def run():
        while True:
            data = os.read(master, 4096)
            log("pty", path, data.hex())
            os.write(master, data)

    return slave, run


def serve_udp(host, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((host, port))

    def run():
        while True:
            data, peer = s.recvfrom(65536)
            log("udp", "%s:%d" % (host, port), "from %s:%d" % peer, data.hex())
            s.sendto(data, peer)

    return s, run


def serve_tcp(host, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((host, port))
    s.listen(4)

    def echo(conn, peer):
        log("tcp", "%s:%d" % (host, port), "connected %s:%d" % peer)
        with conn:
            while True:
                data = conn.recv(4096)
                if not data:
                    break
                log("tcp", "%s:%d" % (host, port), data.hex())
                conn.sendall(data)
        log("tcp", "%s:%d" % (host, port), "closed")

    def run():
        while True:
            conn, peer = s.accept()
            threading.Thread(target=echo, args=(conn, peer), daemon=True).start()

    return s, run


def main(argv):
    if "--ns" in argv:
        i = argv.index("--ns")
        import netns
        netns.ensure(int(argv[i + 1]))
        rest = argv[:i] + argv[i + 2:]
        os.execvp("ip", ["ip", "netns", "exec", netns.NS, sys.executable, os.path.abspath(__file__)] + rest)
    keep, runs = [], []
    for spec in argv:
        kind, _, where = spec.partition(":")
        if kind == "pty":
            k, r = serve_pty(where)
        else:
            host, _, port = where.rpartition(":")
            k, r = (serve_udp if kind == "udp" else serve_tcp)(host, int(port))
        keep.append(k)
        runs.append(r)
    for r in runs:
        threading.Thread(target=r, daemon=True).start()
    log("ready", " ".join(argv))
    for line in sys.stdin:
        log("control", line.strip())
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1:])
