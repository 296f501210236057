#!/usr/bin/env python3
"""Stand-in for the payloads (the real devices can't be had here): gimbal with its #TP camera, T31 AT camera,
serial/TCP AT cameras, and the hangar's Modbus slaves.

  python3 stubs/payloads.py gimbal-udp PORT [MODEL]   gimbal + "#TPUD" camera on UDP 127.0.0.1:PORT (C10Pro, C12)
  python3 stubs/payloads.py gimbal-tcp PORT [MODEL]   the same on a TCP server 127.0.0.1:PORT (C10)
  python3 stubs/payloads.py t31 PORT                  T31 AT camera on UDP 127.0.0.1:PORT (C10ProCamera)
  python3 stubs/payloads.py atcam-serial PATH         AT camera on a pty linked at PATH (ThreeBodyCamera, dual-axis)
  python3 stubs/payloads.py atcam-tcp PORT            AT camera on a TCP server 127.0.0.1:PORT (ThreeBodyCamera2)
  python3 stubs/payloads.py hangar PATH               Modbus RTU slaves 1 platform, 2 wind, 3 rain on a pty at PATH
It keeps what is set and answers reads from it; it logs each frame it takes. Lines on standard input change
the device:  wind N | rain N  (tenths, hangar),  say TEXT  (sends TEXT as is to the last peer).
"""
import os
import socket
import sys
import threading

import c12ai
import rc_device


def log(*args):
    print(*args, flush=True)


def checksum(text):
    return "%02X" % (sum(text.encode()) & 0xFF)


class Gimbal:
    """The "#TPUG" gimbal frames, the "#TPUD" camera frames and the gimbal's "AT+VER -?" query."""
    DEFAULTS = {"REC": "00", "VID": "01", "VOM": "00190F07D01", "IQE": "008080808080", "VER": "1.0.3",
                "DZM": "00", "IMG": "01", "CAP": "00", "RST": "00", "RTF": "00", "SDC": "3B9AC0F424", "EXT": "0000", "TIM": "", "IPV": "", "GTW": ""}

    def __init__(self, model):
        self.model = model
        self.state = dict(self.DEFAULTS)

    def take(self, buf):
        """Takes whole frames from buf; returns (replies, rest)."""
        out = []
        while buf:
            starts = [i for i in (buf.find(b"#TP"), buf.find(b"#tp"), buf.find(b"AT+")) if i >= 0]
            if not starts:
                return out, buf[-2:]
            buf = buf[min(starts):]
            if buf.startswith(b"AT+"):
                end = buf.find(b"\r")
                if end < 0:
                    return out, buf
                line, buf = buf[:end].decode(errors="replace"), buf[end:].lstrip(b"\r\n")
                log("at", line)
                out.append(self.at(line))
                continue
            if len(buf) < 6:
                return out, buf
            if chr(buf[5]) not in "0123456789ABCDEF":
                buf = buf[1:]
                continue
            size = 12 + int(chr(buf[5]), 16)
            if len(buf) < size:
                return out, buf
            text, buf = buf[:size].decode(errors="replace"), buf[size:].lstrip(b"\r\n")
            ok = checksum(text[:-2]) == text[-2:]
            log("frame", text, "cs ok" if ok else "cs BAD")
            out.append(self.frame(text, ok))
        return [o for o in out if o], buf

    def at(self, line):
        if line.upper().startswith("AT+VER -?"):
            return ("AT+OK -h%s -v12\r" % self.model).encode()
        if line.upper().startswith("AT+LED -T"):
            self.state["LED"] = line[-1]
            log("state LED", line[-1])
            return b"AT+OK\r"
        return b"AT+ERROR\r"

    def frame(self, text, ok):
        kind, rw, key, data = text[4], text[6], text[7:10], text[10:-2]
        if kind == "G":
            return None
        if not ok or key not in self.state:
            return self.reply("r", "ERE!!", "")
        if rw == "r":
            return self.reply("r", key, self.state[key])
        if key == "DZM" and data in ("0A", "0B"):
            self.state[key] = "%02X" % max(0, min(4, int(self.state[key], 16) + (1 if data == "0A" else -1)))
            return None
        if key == "RTF":
            self.state = dict(self.DEFAULTS)
        elif key == "RST":
            log("camera reboots")
        else:
            self.state[key] = data
        log("state", key, self.state.get(key, ""))
        return self.reply("w", key, data)

    @staticmethod
    def reply(rw, key, value):
        text = "#TPDU%X%s%s%s" % (len(value), rw, key, value)
        return (text + checksum(text)).encode()


class AtCamera:
    """The AT lines of the T31 and the serial/TCP cameras: keeps each flag set, answers "-?" reads from it."""
    def __init__(self):
        self.state = {"VIDEO": {"-m": "0", "-p": "3", "-f": "25", "-x": "0", "-y": "0", "-b": "2000", "-g": "30"},
                      "LED": {"-e": "0"}, "NET": {"-a": "192.168.144.108", "-g": "192.168.144.11"},
                      "AZ": {}, "DATE": {}, "SWITCH": {}, "AE": {}, "AEM": {}, "CSC": {}, "ANGLE": {}, "RSTNET": {}}

    def take(self, buf):
        out = []
        while True:
            ends = [i for i in (buf.find(b"\r"), buf.find(b"\n")) if i >= 0]
            if not ends:
                return out, buf
            line, buf = buf[:min(ends)].decode(errors="replace").strip(), buf[min(ends) + 1:]
            if line:
                log("line", line)
                out.append(self.line(line))

    def line(self, line):
        cmd, _, args = line.partition(" ")
        name = cmd[3:].upper()
        if not cmd.upper().startswith("AT+"):
            return b"AT+ERROR\r\n"
        if name == "INFO":
            return b"AT+INFO V1.0.3\r\n"
        if name not in self.state:
            return b"AT+ERROR\r\n"
        flags = self.state[name]
        if args.strip() == "-?":
            return ("AT+%s %s\r\n" % (name, " ".join(k + v for k, v in flags.items()))).encode()
        if name == "DATE":
            flags["-s"] = args[2:]
        elif name == "RSTNET":
            self.state["NET"] = AtCamera().state["NET"]
        else:
            for arg in args.split():
                flags[arg[:2]] = arg[2:]
        log("state", name, " ".join(k + v for k, v in flags.items()))
        return b"AT+OK\r\n"


def crc16(data):
    crc = c12ai.crc16(data)
    return bytes([crc & 0xFF, crc >> 8])


class Hangar:
    """Modbus RTU slaves: 1 platform (reg 0: 1 rise, 2 decline, 0 stop), 2 anemometer, 3 rain gauge (5A clears)."""
    def __init__(self):
        self.regs = {1: 0, 2: 35, 3: 125}

    def take(self, buf):
        out = []
        while len(buf) >= 8:
            frame, slave, fn = buf[:8], buf[0], buf[1]
            if slave not in self.regs or fn not in (3, 6) or crc16(frame[:6]) != frame[6:]:
                log("skip", buf[:1].hex())
                buf = buf[1:]
                continue
            buf = buf[8:]
            log("modbus", frame.hex(" "))
            if fn == 6:
                value = frame[4] << 8 | frame[5]
                self.regs[slave] = 0 if slave == 3 and value == 0x5A else value
                if slave == 1:
                    log("platform", {0: "stop", 1: "rise", 2: "decline"}.get(value, value))
                log("state", slave, self.regs[slave])
                out.append(frame)
            else:
                body = bytes([slave, 3, 2, self.regs[slave] >> 8, self.regs[slave] & 0xFF])
                out.append(body + crc16(body))
        return out, buf

    def control(self, word, value):
        self.regs[{"wind": 2, "rain": 3}[word]] = int(value)


def serve(kind, where, device):
    peer = {}
    lock = threading.Lock()

    def feed(buf, data, send):
        with lock:
            replies, rest = device.take(buf + data)
        for r in replies:
            send(r)
        return rest

    if kind.endswith("serial") or kind == "hangar":
        fd, _ = rc_device.open_pty(where)
        peer["send"] = lambda b: os.write(fd, b)
        log("ready", kind, where)
        buf = b""

        def loop():
            nonlocal buf
            while True:
                buf = feed(buf, os.read(fd, 2048), peer["send"])
    elif kind.endswith("udp") or kind == "t31":
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind(("127.0.0.1", int(where)))
        log("ready", kind, where)

        def loop():
            while True:
                data, addr = sock.recvfrom(4096)
                peer["send"] = lambda b, a=addr: sock.sendto(b, a)
                feed(b"", data, peer["send"])
    else:
        server = socket.socket()
        server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        server.bind(("127.0.0.1", int(where)))
        server.listen()
        log("ready", kind, where)

        def client(conn):
            buf = b""
            peer["send"] = conn.sendall
            log("client connected")
            while True:
                data = conn.recv(1024)
                if not data:
                    log("client gone")
                    return
                buf = feed(buf, data, conn.sendall)

        def loop():
            while True:
                threading.Thread(target=client, args=(server.accept()[0],), daemon=True).start()
    threading.Thread(target=loop, daemon=True).start()
    for line in sys.stdin:
        word, _, value = line.strip().partition(" ")
        if word == "say" and "send" in peer:
            peer["send"](value.encode())
        elif word in ("wind", "rain") and isinstance(device, Hangar):
            with lock:
                device.control(word, value)
    threading.Event().wait()


if __name__ == "__main__":
    kind, where = sys.argv[1], sys.argv[2]
    if kind.startswith("gimbal"):
        serve(kind, where, Gimbal(sys.argv[3] if len(sys.argv) > 3 else "C12"))
    elif kind == "hangar":
        serve(kind, where, Hangar())
    else:
        serve(kind, where, AtCamera())
