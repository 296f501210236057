#!/usr/bin/env python3
"""Stand-in for the remote controller and its air unit, per model (the real device can't be had here).

It links a pty at each of the model's fixed serial paths and answers the RC-link frames
(prefix "fengyingdianzi:", cmd, len, body, XOR) from the state it keeps: what a set writes, a read returns.
Run as root:  python3 stubs/rc_device.py MODEL      (MODEL: H12, H12Pro, G12, H16, H20, H30)
Lines on standard input change the device:  signal N   (signal level, 0..100)
Stop it (SIGSTOP) to make it silent; SIGCONT resumes it.
"""
import os
import select
import sys
import threading
import time
import tty

PREFIX = b"fengyingdianzi:"

SERIAL = {
    "H12": ["/dev/ttyHS1"],
    "H12PRO": ["/dev/ttyHS0"],
    "G12": ["/dev/ttyHS0"],
    "H20": ["/dev/ttyMSM1", "/dev/ttyMSM2"],
    "H30": ["/dev/ttyMSM1", "/dev/ttyMSM2"],
    "H16": [],
}


def log(*args):
    print(*args, flush=True)


def frame(cmd, body):
    data = PREFIX + bytes([cmd, len(body)]) + bytes(body)
    x = 0
    for b in data:
        x ^= b
    return data + bytes([x])


def frames(buf):
    """Yields (cmd, body) of each whole frame with a good check byte, and returns the rest."""
    out = []
    while True:
        i = buf.find(PREFIX)
        if i < 0:
            return out, buf[-len(PREFIX):]
        buf = buf[i:]
        if len(buf) < len(PREFIX) + 2:
            return out, buf
        cmd, n = buf[15], buf[16]
        if len(buf) < 18 + n:
            return out, buf
        x = 0
        for b in buf[:17 + n]:
            x ^= b
        if x == buf[17 + n] and n > 0:
            out.append((cmd, bytes(buf[17:17 + n])))
            buf = buf[18 + n:]
        else:
            buf = buf[1:]


class Device:
    def __init__(self, model):
        self.model = model
        self.lock = threading.Lock()
        self.signal = 80
        self.version = (1, 6)
        self.serial = b"SN" + model.encode() + b"0001"
        self.control_mode = bytes([0x01, 0x00])
        self.coach = bytes([0x4D, 0x09])
        self.receiver = bytes([0x01, 0x00])
        self.custom = bytes(200)
        # H12: 12 channels of map, min/10, mid/10, max/10, reverse, out-of-control/10; others 16 of 5 bytes.
        self.h12_channels = bytes(sum(([i, 100, 150, 200, 1, 150] for i in range(12)), []))
        self.channels = bytes(sum(([i, 100, 150, 200, 1] for i in range(16)), []))

    def channel_values(self):
        t = int(time.time() * 10)
        values = [1000 + (t * 7 + i * 50) % 1000 for i in range(16)]
        return b"".join(v.to_bytes(2, "big") for v in values)

    def answer(self, cmd, body):
        """The reply frames to one RC-link frame."""
        read = body == b"\x52\x01"
        ok = b"OK"
        with self.lock:
            if cmd in (0xA0, 0xA1) and read:
                return [frame(0xA1, bytes(self.version) + self.model.encode())]
            if cmd == 0xA2 and read:
                if self.model == "H12":
                    return [frame(0xA2, self.h12_channels)]
                return [frame(0xE2, self.channels)]
            if cmd == 0xA3:
                self.h12_channels = body
                return [frame(cmd, ok)]
            if cmd == 0xE3:
                self.channels = body
                return [frame(cmd, ok)]
            if cmd == 0xA6:
                self.receiver = body[:2]
                return [frame(cmd, ok)]
            if cmd == 0xA7:
                return [frame(cmd, self.receiver)]
            if cmd == 0xA9:
                if read:
                    return [frame(cmd, self.control_mode)]
                self.control_mode = body[:2]
                return [frame(cmd, ok)]
            if cmd == 0xAF:
                if read:
                    return [frame(cmd, self.custom)]
                self.custom = body
                return [frame(cmd, ok)]
            if cmd == 0xB0:
                return [frame(cmd, b"%03d" % self.signal)]
            if cmd == 0xB1 and read:
                return [frame(cmd, self.channel_values())]
            if cmd == 0xB4:
                return [frame(cmd, self.serial)]
            if cmd == 0xB5:
                self.serial = body
                return [frame(cmd, ok)]
            if cmd == 0xB8:
                if read:
                    return [frame(cmd, self.coach)]
                self.coach = body[:2]
                return [frame(cmd, ok)]
            if cmd == 0xEE:
                if body == b"RESET":
                    return [frame(cmd, os.urandom(8))]
                return [frame(cmd, ok)]
        log("rc: unknown frame %02X %s" % (cmd, body.hex()))
        return []


def open_pty(path):
    """A pty whose slave is linked at path; the stand-in keeps a slave fd so the master never reads EIO."""
    master, slave = os.openpty()
    tty.setraw(master)
    tty.setraw(slave)
    name = os.ttyname(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(name, path)
    return master, slave


def serve_rc(device, master):
    buf = b""
    while True:
        select.select([master], [], [])
        buf += os.read(master, 4096)
        got, buf = frames(buf)
        for cmd, body in got:
            log("rc: got %02X %s" % (cmd, body.hex()))
            for reply in device.answer(cmd, body):
                os.write(master, reply)


def serve_serial_text(device, master, handler):
    buf = b""
    while True:
        # A command without CRLF (H30's key digits) is taken once nothing more comes for 50 ms.
        if select.select([master], [], [], 0.05 if buf else None)[0]:
            buf += os.read(master, 4096)
        else:
            buf += b"\r\n"
        while b"\r\n" in buf:
            line, buf = buf.split(b"\r\n", 1)
            # A reply's lines leave in one write, as the module sends them together.
            os.write(master, "".join(reply + "\r\n" for reply in handler(line.decode(errors="replace"))).encode())


def control(device):
    for line in sys.stdin:
        parts = line.split()
        if len(parts) == 2 and parts[0] == "signal":
            with device.lock:
                device.signal = int(parts[1])
            log("signal", device.signal)


# Models with network peers: the namespace addresses (stubs/netns.py) that stubs/rc_net.py serves there.
NET = {"H12PRO": [10, 11], "H20": [66, 101], "H30": [10, 66, 101]}


def start_net(model):
    """Starts rc_net.py in the namespace, waits for it to serve, passes its lines on; control lines go to it too."""
    import netns
    import subprocess
    netns.ensure(*NET[model])
    net = netns.inside([sys.executable, os.path.join(os.path.dirname(os.path.abspath(__file__)), "rc_net.py"), model],
                       stdin=subprocess.PIPE, stdout=subprocess.PIPE, text=True, bufsize=1)
    for line in net.stdout:
        if line.startswith("ready"):
            break
        log(line.rstrip())
    threading.Thread(target=lambda: [log(line.rstrip()) for line in net.stdout], daemon=True).start()

    def lines(stdin):
        for line in stdin:
            net.stdin.write(line)
            net.stdin.flush()
            yield line
    sys.stdin = lines(sys.stdin)


def main():
    model = sys.argv[1].upper()
    device = Device("H12Pro" if model == "H12PRO" else model)
    paths = SERIAL[model]
    links = [open_pty(p) for p in paths]
    if links:
        threading.Thread(target=serve_rc, args=(device, links[0][0]), daemon=True).start()
    if len(links) > 1:
        # The air-link module's AT commands on its serial port: stubs/rc_net.py answers them.
        import rc_net
        module = rc_net.State(model)
        module.send = lambda line: os.write(links[1][0], line.encode() + b"\r\n")
        threading.Thread(target=serve_serial_text, args=(device, links[1][0], lambda line: rc_net.serial_answer(module, line)),
                         daemon=True).start()
    if model in NET:
        start_net(model)
    log("ready", model, " ".join(paths))
    control(device)
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
