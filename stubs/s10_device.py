#!/usr/bin/env python3
"""Stand-in for the S10 on its USB-serial adapter (the real device can't be had here).

The USB-serial driver stand-in (stubs/java/.../usbserial/driver) carries the serial bytes over TCP, so this
serves TCP on HOST:PORT. It answers the upgrade exchange: AT+VER -? (version and boot mode), AT+VER -b1
(asks for the key), AT+VER -k123456 (enters boot mode), then AT+UPDATA blocks of 256 bytes with a big-endian
byte sum, acked with AT+OK -nBBB. After the last block it writes the firmware to OUT, leaves boot mode and
reports the next build number as its version.
Run:  python3 stubs/s10_device.py HOST:PORT OUT [--ask-again N]   (N: block it asks for again once)
Lines on standard input:  ask-again N | drop-at N   (N: block on whose arrival it drops the link, once)
"""
import hashlib
import re
import socket
import sys
import threading
import time

KEY = b"123456"
BLOCK = 256
HEADER = re.compile(rb"AT\+UPDATA -f(\d+) -n(\d+) -d")  # wider numbers widen the header


def log(*args):
    print(*args, flush=True)


class S10:
    def __init__(self, out, ask_again):
        self.out = out
        self.ask_again = ask_again
        self.drop_at = -1
        self.name = "S10"
        self.build = 1
        self.boot = 0
        self.asked = False
        self.blocks = {}
        self.expected = 0

    def reply(self, conn, text):
        log("sent", text)
        conn.sendall(text.encode() + b"\r")
        time.sleep(0.05)  # one reply per read on the SDK side

    def command(self, conn, line):
        log("received", line)
        if line == "AT+VER -?":
            self.reply(conn, "AT+OK -b%d -h%s -v%d" % (self.boot, self.name, self.build))
        elif line == "AT+VER -b1":
            self.reply(conn, "AT+KEY")
        elif line.startswith("AT+VER -k"):
            if line[9:].encode() == KEY:
                self.boot, self.blocks, self.expected, self.asked = 1, {}, 0, False
                self.reply(conn, "AT+OK")
            else:
                self.reply(conn, "AT+ERR")

    def block(self, conn, packet):
        head = HEADER.match(packet)
        size, index = int(head[1]), int(head[2])
        data = packet[head.end():head.end() + BLOCK]
        total = (packet[head.end() + BLOCK] << 8) | packet[head.end() + BLOCK + 1]
        log("block", index, "of", size, "bytes")
        if index == self.drop_at:
            self.drop_at = -1
            log("dropped")
            conn.shutdown(socket.SHUT_RDWR)
            return
        if not self.boot:
            return
        if index < self.expected:
            return  # a repeat of an acked block: acking it again would move the SDK on twice
        if total != sum(data) or index != self.expected or (index == self.ask_again and not self.asked):
            self.asked = self.asked or index == self.ask_again
            self.reply(conn, "AT+ERR -n%03d" % self.expected)
            return
        self.blocks[index] = data
        self.expected += 1
        self.reply(conn, "AT+OK -n%03d" % index)
        if self.expected * BLOCK >= size:
            firmware = b"".join(self.blocks[i] for i in range(self.expected))[:size]
            with open(self.out, "wb") as f:
                f.write(firmware)
            self.boot = 0
            self.build += 1
            log("upgraded", size, "bytes md5", hashlib.md5(firmware).hexdigest(), "version", self.name, self.build)

    def serve(self, conn):
        buf = b""
        with conn:
            while True:
                chunk = conn.recv(4096)
                if not chunk:
                    break
                buf += chunk
                while True:
                    if buf.startswith(b"AT+UPDATA"):
                        head = HEADER.match(buf)
                        if not head or len(buf) < head.end() + BLOCK + 4:
                            break
                        packet, buf = buf[:head.end() + BLOCK + 4], buf[head.end() + BLOCK + 4:]
                        self.block(conn, packet)
                        continue
                    end = buf.find(b"\r\n")
                    if end < 0:
                        break
                    line, buf = buf[:end], buf[end + 2:]
                    self.command(conn, line.decode(errors="replace"))
        log("closed")


def main(argv):
    host, _, port = argv[0].rpartition(":")
    ask_again = int(argv[argv.index("--ask-again") + 1]) if "--ask-again" in argv else -1
    device = S10(argv[1], ask_again)
    s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((host, int(port)))
    s.listen(2)

    def accept():
        while True:
            conn, peer = s.accept()
            log("connected", "%s:%d" % peer)
            threading.Thread(target=device.serve, args=(conn,), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()
    log("ready", argv[0])
    for line in sys.stdin:
        words = line.split()
        if words[:1] == ["ask-again"]:
            device.ask_again, device.asked = int(words[1]), False
        elif words[:1] == ["drop-at"]:
            device.drop_at = int(words[1])
        log("control", line.strip())
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1:])
