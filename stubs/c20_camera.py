#!/usr/bin/env python3
"""Stand-in for the C20 camera: binary frames over TCP (the real camera can't be had here).

Frame both ways: 00 x6 | c1 | c2 | len BE16 | data; each reply echoes c1 c2. Command 17 (0x11) reads a block
with its code and writes it with code + 0x80: 01 version, 03/83 encoder [resolution, encoding, fps, gop,
bitrate hi, lo], 05/85 image [flip, dayNight, brightness, contrast, saturation, sharpness, exposure,
imageFormat, wdrMode, wdrRange], 10/90 OSD [time, zoom], 16/96 serial (12 bytes), 89 clock
[s, m, h, day, month, year-1900]. 0x22 0x31 zoom/focus [0B in, 0C out, 0D near, 0E far; byte 1 = 1 stops],
0x22 0x4A zoom read (byte 9 = zoom step 1..66), 0x22 0x35 serial data on/off, 0x33 0x55 state
[recording, zoom step, photos], 0x33 0x81 [0A, 0C photo | 0B record | 0A stop], 0x33 0x52 reboot.
Run:  python3 stubs/c20_camera.py PORT [HOST]      (HOST default 127.0.0.1)
"""
import datetime
import socket
import struct
import sys
import threading
import time

VERSION = b"C20 V1.0.3"


def log(*args):
    print(*args, flush=True)


def frame(c1, c2, data):
    return bytes(6) + bytes([c1, c2]) + struct.pack(">H", len(data)) + bytes(data)


class Camera:
    def __init__(self):
        self.blocks = {
            0x03: bytearray([1, 0, 30, 60, 0x0F, 0xA0]),
            0x05: bytearray([0, 0, 128, 128, 128, 128, 128, 0, 0, 50]),
            0x10: bytearray([1, 1]),
            0x16: bytearray([1, 0, 0, 1, 0, 8, 0, 0, 0, 0, 0, 0]),
        }
        self.clock_offset = 0.0
        self.zoom = 1
        self.focus = 128
        self.motion = None       # 0x0B .. 0x0E while zooming or focusing
        self.recording = False
        self.photos = 0
        self.serial_data = False
        self.lock = threading.Lock()

    def step(self):
        """Moves zoom or focus one step while a zoom/focus command runs."""
        with self.lock:
            if self.motion == 0x0B:
                self.zoom = min(66, self.zoom + 1)
            elif self.motion == 0x0C:
                self.zoom = max(1, self.zoom - 1)
            elif self.motion == 0x0D:
                self.focus = max(0, self.focus - 1)
            elif self.motion == 0x0E:
                self.focus = min(255, self.focus + 1)

    def handle(self, c1, c2, data):
        """Returns the reply data, or None to stay silent."""
        with self.lock:
            if c1 == 0x11 and c2 == 0x01:
                return VERSION
            if c1 == 0x11 and c2 in self.blocks:
                return bytes(self.blocks[c2])
            if c1 == 0x11 and c2 - 0x80 in self.blocks:
                block = self.blocks[c2 - 0x80]
                block[:len(data)] = data[:len(block)]
                log("block %02x" % (c2 - 0x80), block.hex(" "))
                return bytes(block)
            if c1 == 0x11 and c2 == 0x89 and len(data) >= 6:
                s, m, h, day, month, year = data[:6]
                t = datetime.datetime(year + 1900, month, day, h, m, s)
                self.clock_offset = t.timestamp() - time.time()
                log("time", t.isoformat(sep=" "))
                return b""
            if c1 == 0x22 and c2 == 0x31 and len(data) >= 2:
                self.motion = None if data[1] == 1 else data[0]
                log("zoom/focus", "stop" if self.motion is None else "%02x" % self.motion)
                return b""
            if c1 == 0x22 and c2 == 0x4A:
                reply = bytearray(16)
                reply[9] = self.zoom
                reply[10] = self.focus
                return bytes(reply)
            if c1 == 0x22 and c2 == 0x35 and data:
                self.serial_data = data[0] == 0x10
                log("serial data", "on" if self.serial_data else "off")
                return b""
            if c1 == 0x33 and c2 == 0x55:
                return bytes([int(self.recording), self.zoom, self.photos & 0xFF])
            if c1 == 0x33 and c2 == 0x81 and len(data) >= 2:
                if data[1] == 0x0C:
                    self.photos += 1
                    log("photo", self.photos)
                elif data[1] in (0x0A, 0x0B):
                    self.recording = data[1] == 0x0B
                    log("recording", "on" if self.recording else "off")
                return bytes([0x0A, data[1], 0])
            if c1 == 0x33 and c2 == 0x52 and data[:2] == b"\x55\xaa":
                log("reboot")
                return b""
        return None


def serve(conn, cam):
    conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
    buf = b""
    with conn:
        while True:
            chunk = conn.recv(4096)
            if not chunk:
                log("closed")
                return
            buf += chunk
            while len(buf) >= 10:
                n = struct.unpack_from(">H", buf, 8)[0]
                if len(buf) < 10 + n:
                    break
                c1, c2, data = buf[6], buf[7], buf[10:10 + n]
                buf = buf[10 + n:]
                log("recv %02x %02x %s" % (c1, c2, data.hex(" ")))
                reply = cam.handle(c1, c2, data)
                if reply is not None:
                    conn.sendall(frame(c1, c2, reply))
                    time.sleep(0.005)  # the SDK takes one read as one reply: keep replies apart
                if c1 == 0x33 and c2 == 0x52:
                    return


def main():
    port = int(sys.argv[1])
    host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    cam = Camera()
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((host, port))
    server.listen(4)

    def zoom_loop():
        while True:
            time.sleep(0.05)
            cam.step()

    threading.Thread(target=zoom_loop, daemon=True).start()
    log("ready c20 tcp %s:%d" % (host, port))
    while True:
        conn, addr = server.accept()
        log("client", addr)
        threading.Thread(target=serve, args=(conn, cam), daemon=True).start()


if __name__ == "__main__":
    main()
