#!/usr/bin/env python3
"""Stand-in for the network side of the RC and its air unit (H12Pro, H20, H30): the UDP air-link peers and
the AT-over-TCP servers on port 5051, at the namespace addresses of stubs/netns.py.

rc_device.py starts it inside the namespace for the models that need it:  python3 stubs/rc_net.py MODEL
Lines on standard input change the device:  signal N   (signal level, 0..100); it ends when its input closes.
Each answer comes from the handler tables below (one per server kind, keyed by command name), so more
commands are added there; what the device keeps is in State.
"""
import re
import select
import socket
import sys
import threading
import time

AT_PORT = 5051


def log(*args):
    print(*args, flush=True)


class State:
    """All the device keeps: the signal level and the versions its units report."""

    def __init__(self, model):
        self.lock = threading.Lock()
        self.model = model
        self.signal = 80
        self.versions = {"rc": "V1.6.0", "sky": "V1.6.0", "mcu": "V1.6.0"}

    def levels(self):
        """The radio readings that the signal level gives, in the units the SDK scores them."""
        with self.lock:
            n = max(0, min(100, self.signal))
        return {
            "rssi": -121 + n * 57 // 100,
            # H20 scores |rsrp| between 96 and 130 dBm.
            "rsrp": -(96 + 2 * round((100 - n) * 0.17)),
            "rsrq": -176 + n * 81 // 100,
            # H30 scores the SNR in steps of 3 dB: 20 dB and up is 100, -5 dB and below is 10.
            "snr": 3 * (n // 10) - 10,
            "tx_power": 20,
            "mcs": n // 10,
            "noise": -95,
            "latency": 5 + (100 - n) * 95 // 100,
        }


def ip16(address):
    """An IPv4 address in the 16-number dotted form of the reports."""
    return '"0.0.0.0.0.0.0.0.0.0.255.255.%s"' % address


def dapri(state, address, side):
    """One ^DAPRI: report line (RC2 to air unit, side 1 = RC, 2 = sky) laid out as the model's SDK reads it."""
    v = state.levels()
    if state.model == "H20":
        # ip, side, -, rssi, -, rsrp, -, snr, -, tx_power, -, -, -, mcs
        f = [ip16(address), side, 0, v["rssi"], 0, v["rsrp"], 0, v["snr"], 0, v["tx_power"], 0, 0, 0, v["mcs"]]
    else:
        # ip, side, rssi, -, rsrp, rsrq, snr, -, tx_power, -, -, -, mcs, and six more up to 19 fields
        f = [ip16(address), side, v["rssi"], 0, v["rsrp"], v["rsrq"], v["snr"], 0, v["tx_power"], 0, 0, 0,
             v["mcs"]] + [0] * 6
    return "^DAPRI: " + ",".join(str(x) for x in f)


def drpri(state, side):
    """One ^DRPRI: report line (the sky unit's receive side)."""
    v = state.levels()
    if state.model == "H20":
        # index, -, -, -, rssi, -, rsrp, -, snr, -, tx_power, -, -, -, mcs
        f = [side, 0, 0, 0, v["rssi"], 0, v["rsrp"], 0, v["snr"], 0, v["tx_power"], 0, 0, 0, v["mcs"]]
    else:
        # index, -, -, rssi, -, rsrp, rsrq, snr, -, tx_power, -, -, -, mcs
        f = [side, 0, 0, v["rssi"], 0, v["rsrp"], v["rsrq"], v["snr"], 0, v["tx_power"], 0, 0, 0, v["mcs"]]
    return "^DRPRI: " + ",".join(str(x) for x in f)


# ---- AT over TCP (port 5051) ----------------------------------------------------------------------

class AtSession:
    """One TCP client of an AT server: which reports it asked for."""

    def __init__(self, server, conn):
        self.server = server
        self.conn = conn
        self.state = server.state
        self.reports = set()
        self.authorised = False
        self.lock = threading.Lock()

    def send(self, line):
        with self.lock:
            self.conn.sendall(line.encode() + b"\r\n")


def at_auth(session, arg):
    session.authorised = True
    return ["OK"]


def at_report(name):
    """at^dapr=1 / at^drpr=1 / at^dlks=1 start that report; =0 stops it."""

    def handler(session, arg):
        if arg == "1":
            session.reports.add(name)
        elif arg == "0":
            session.reports.discard(name)
        else:
            return ["ERROR"]
        return ["OK"]

    return handler


# AT command name (lower case, the text before "=") -> handler(session, arg) giving the reply lines.
AT_HANDLERS = {
    "at+auth": at_auth,
    "at^dapr": at_report("dapr"),
    "at^drpr": at_report("drpr"),
    "at^dlks": at_report("dlks"),
}

# The periodic reports, by the name at_report keeps: each gives the lines sent once a second.
AT_REPORTS = {
    "dapr": lambda s: [dapri(s.state, s.server.address, 1), dapri(s.state, s.server.address, 2)],
    "drpr": lambda s: [drpri(s.state, 1)],
}

# A command ends at CR/LF or where the next one starts; the SDK sends some without CRLF, one per write.
COMMAND_START = re.compile(r"(?i)(?=\bat[+^])")


def commands(text):
    for line in re.split(r"[\r\n]+", text):
        for command in COMMAND_START.split(line):
            if command.strip():
                yield command.strip()


class AtServer:
    def __init__(self, state, name, address, handlers=AT_HANDLERS):
        self.state = state
        self.name = name
        self.address = address
        self.handlers = handlers
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        self.sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.sock.bind((address, AT_PORT))
        self.sock.listen(4)
        threading.Thread(target=self.accept, daemon=True).start()

    def accept(self):
        while True:
            conn, peer = self.sock.accept()
            conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
            log("%s: client %s:%d" % (self.name, peer[0], peer[1]))
            session = AtSession(self, conn)
            threading.Thread(target=self.serve, args=(session,), daemon=True).start()
            threading.Thread(target=self.report, args=(session,), daemon=True).start()

    def answer(self, session, command):
        name, _, arg = command.partition("=")
        handler = self.handlers.get(name.strip().lower())
        log("%s: got %s" % (self.name, command))
        return handler(session, arg.strip()) if handler else ["ERROR"]

    def serve(self, session):
        buf = ""
        try:
            while True:
                # A command without CRLF is taken once nothing more comes for 50 ms.
                ready, _, _ = select.select([session.conn], [], [], 0.05 if buf else None)
                if ready:
                    data = session.conn.recv(4096)
                    if not data:
                        break
                    buf += data.decode(errors="replace")
                    if not buf.endswith(("\r", "\n")):
                        continue
                for command in commands(buf):
                    for reply in self.answer(session, command):
                        session.send(reply)
                buf = ""
        except OSError:
            pass
        log("%s: client gone" % self.name)
        session.reports.clear()
        session.conn.close()

    def report(self, session):
        try:
            while session.conn.fileno() >= 0:
                time.sleep(1)
                for name in sorted(session.reports):
                    for line in AT_REPORTS.get(name, lambda s: [])(session):
                        session.send(line)
        except OSError:
            pass


# ---- UDP air-link peers --------------------------------------------------------------------------

def udp_info(peer, text):
    """AT+INFO: the unit's link status (H12Pro)."""
    v = peer.state.levels()
    with peer.state.lock:
        connected = peer.state.signal > 0
        version = peer.state.versions[peer.unit]
    return ('{"SYS_INFO":{"CONNECT":%s,"RSSI":%d,"SNR_A":%d,"SNR_B":%d,"NOISE":%d,"RxRate":"%dMbps",'
            '"Latency":%d,"VERSION":"%s"}}' % ("true" if connected else "false", v["rssi"], v["snr"] + 12,
                                               v["snr"] + 12, v["noise"], 2 * v["mcs"], v["latency"], version))


# Command name (upper case, the text before "=", "?" or a space) -> handler(peer, text) giving the reply
# (str or bytes) or None; a datagram with no handler is only logged.
UDP_HANDLERS = {
    "AT+INFO": udp_info,
}


class UdpPeer:
    """A unit on the UDP air link: answers each datagram from the handler of its command name."""

    def __init__(self, state, name, unit, address, port, handlers=UDP_HANDLERS):
        self.state = state
        self.name = name
        self.unit = unit
        self.handlers = handlers
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((address, port))
        threading.Thread(target=self.serve, daemon=True).start()

    def serve(self):
        while True:
            data, peer = self.sock.recvfrom(4096)
            text = data.decode(errors="replace").strip()
            name = re.split(r"[=?\s]", text, 1)[0].upper()
            log("%s: got %s from %s:%d" % (self.name, text if text.isprintable() else data.hex(), peer[0], peer[1]))
            handler = self.handlers.get(name)
            if handler:
                reply = handler(self, text)
                if reply:
                    self.sock.sendto(reply.encode() if isinstance(reply, str) else reply, peer)


# ---- the models ----------------------------------------------------------------------------------

def start(state):
    model = state.model
    if model == "H12PRO":
        UdpPeer(state, "sky", "sky", "10.88.0.10", 12580)
        UdpPeer(state, "rc-module", "rc", "10.88.0.11", 12580)
    elif model == "H20":
        AtServer(state, "at-rc2", "10.88.0.66")
        AtServer(state, "at-sky", "10.88.0.101")
    elif model == "H30":
        UdpPeer(state, "sky-mcu", "mcu", "10.88.0.101", 1901)
        AtServer(state, "at-rc2", "10.88.0.66")
        AtServer(state, "at-sky2", "10.88.0.10")


def main():
    state = State(sys.argv[1].upper())
    start(state)
    log("ready", state.model)
    for line in sys.stdin:
        parts = line.split()
        if len(parts) == 2 and parts[0] == "signal":
            with state.lock:
                state.signal = int(parts[1])
            log("net signal", state.signal)


if __name__ == "__main__":
    main()
