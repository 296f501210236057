#!/usr/bin/env python3
"""Stand-in for the C12AI tracking camera: binary AA A5 frames over UDP (the real camera can't be had here).

Frame: AA A5 | len LE16 | seq LE16 | fun | payload[len] | CRC-16/MODBUS LE16 over AA..payload | CD.
fun 01 sets the target box [videoType, x0, y0, x1, y1 (LE16)] and starts tracking it; fun 02 stops tracking;
fun 04 reads (payload[0] 0) or writes (1) the ISP block [enBLC, areaBLC, strBLC, enBMB, strBMB, enDC, strDC].
While tracking, a fun 02 report (status 1) of the box goes to the last sender every 100 ms; stopping sends one
report with status 3. Commands are acknowledged with fun 17 [fun, 0].
Run:  python3 stubs/c12ai.py PORT [HOST]      (HOST default 127.0.0.1)
Lines on standard input:  move DX DY   (the tracked object moves; the box follows)
"""
import socket
import struct
import sys
import threading
import time


def log(*args):
    print(*args, flush=True)


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def frame(seq, fun, payload):
    head = bytes([0xAA, 0xA5]) + struct.pack("<HHB", len(payload), seq & 0xFFFF, fun) + bytes(payload)
    return head + struct.pack("<H", crc16(head)) + b"\xCD"


def frames(buf):
    """Yields (fun, payload) of each whole frame with a good CRC in one datagram."""
    i = 0
    while i + 10 <= len(buf):
        if buf[i] != 0xAA or buf[i + 1] != 0xA5:
            i += 1
            continue
        n, _, fun = struct.unpack_from("<HHB", buf, i + 2)
        end = i + 7 + n
        if end + 3 > len(buf):
            return
        if struct.unpack_from("<H", buf, end)[0] == crc16(buf[i:end]):
            yield fun, bytes(buf[i + 7:end])
            i = end + 3
        else:
            i += 1


class Camera:
    def __init__(self, sock):
        self.sock = sock
        self.peer = None
        self.seq = 0
        self.lock = threading.RLock()
        self.box = None          # [videoType, x0, y0, x1, y1] while tracking
        self.isp = [0, 0, 50, 0, 50, 0, 50]

    def send(self, fun, payload):
        with self.lock:
            if self.peer:
                self.sock.sendto(frame(self.seq, fun, payload), self.peer)
                self.seq = (self.seq + 1) % 65535

    def report(self, status):
        with self.lock:
            if self.box is None:
                return
            t, x0, y0, x1, y1 = self.box
            values = [(x0 + x1) // 2, (y0 + y1) // 2, x1 - x0, y1 - y0, x0, y0, x1, y1, 0, 0, 0]
            self.send(2, bytes([status, t, 0]) + struct.pack("<11H", *[v & 0xFFFF for v in values]))

    def handle(self, fun, payload):
        log("recv fun=%d %s" % (fun, payload.hex(" ")))
        if fun == 1 and len(payload) >= 9:
            with self.lock:
                self.box = [payload[0]] + list(struct.unpack_from("<4H", payload, 1))
            log("tracking", self.box)
            self.send(0x17, [1, 0])
        elif fun == 2:
            with self.lock:
                self.report(3)
                self.box = None
            log("stopped")
            self.send(0x17, [2, 0])
        elif fun == 4 and payload[:1] == b"\x01" and len(payload) >= 8:
            self.isp = list(payload[1:8])
            log("isp", self.isp)
            self.send(0x17, [4, 0])
        elif fun == 4:
            self.send(4, bytes([0] + self.isp + [0, 0]))

    def move(self, dx, dy):
        with self.lock:
            if self.box:
                self.box = [self.box[0], self.box[1] + dx, self.box[2] + dy, self.box[3] + dx, self.box[4] + dy]
            log("moved", self.box)

    def track_loop(self):
        while True:
            time.sleep(0.1)
            self.report(1)


def main():
    port = int(sys.argv[1])
    host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((host, port))
    cam = Camera(sock)

    def serve():
        while True:
            data, addr = sock.recvfrom(4096)
            cam.peer = addr
            for fun, payload in frames(data):
                cam.handle(fun, payload)

    threading.Thread(target=serve, daemon=True).start()
    threading.Thread(target=cam.track_loop, daemon=True).start()
    log("ready c12ai udp %s:%d" % (host, port))
    for line in sys.stdin:
        parts = line.split()
        if len(parts) == 3 and parts[0] == "move":
            cam.move(int(parts[1]), int(parts[2]))
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
