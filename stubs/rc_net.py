#!/usr/bin/env python3
"""Stand-in for the network side of the RC and its air unit (H12Pro, H20, H30): the UDP air-link peers and
the AT-over-TCP servers on port 5051, at the namespace addresses of stubs/netns.py; rc_device.py also uses its
SERIAL_HANDLERS for the AT commands on the air-link module's serial port.

rc_device.py starts it inside the namespace for the models that need it:  python3 stubs/rc_net.py MODEL
Lines on standard input change the device:  signal N   (signal level, 0..100); it ends when its input closes.
Each answer comes from the handler tables below (one per server kind, keyed by command name), so more
commands are added there; what the device keeps is in State.
"""
import json
import re
import select
import socket
import sys
import threading
import time
import types

import rc_device

AT_PORT = 5051
# The link key the H30 modules come with.
FIRST_KEY = "8888888888888888"
# This host, as the namespace sees it (stubs/netns.py).
HOST = "10.88.0.1"


def log(*args):
    print(*args, flush=True)


def bind(sock, address):
    """Binds, waiting up to 5 s for a stand-in that is still ending to let go of the address."""
    for _ in range(50):
        try:
            return sock.bind(address)
        except OSError:
            time.sleep(0.1)
    sock.bind(address)


class State:
    """All the device keeps: the signal level, the versions its units report and the air-link settings."""

    def __init__(self, model):
        self.lock = threading.Lock()
        self.model = model
        self.signal = 80
        self.versions = {"rc": "V1.6.0", "sky": "V1.6.1", "mcu": "V1.6.2"}
        # H12Pro sky unit: UART baud rate and the 16 SBUS values sent when the link is lost.
        self.uart = 115200
        self.failsafe = [1500] * 4 + [1300] + [0] * 11
        # H20 modems: the UART1/UART2 forwarding settings (7 quoted fields) and the bandwidth codes.
        self.uart_set = {n: ["192.168.144.100", p, p, "115200", "8", "1", "N"]
                         for n, p in (("1", "14551"), ("2", "14550"))}
        self.bandwidth = (3, 3)
        # H30 sky MCU: the two UART baud rate codes.
        self.mcu_uart = bytes([4, 4])
        # H30 link keys of the RC module and the sky unit (16 digits), and whether the module's radio is on (AT+cfun).
        self.key = self.sky_key = FIRST_KEY
        self.radio_on = True
        # H20 module: whether it is in pairing (AT^MATCH_KEY=1).
        self.matching = False
        # Writes an unsolicited line on the module's serial port (set by rc_device.py).
        self.send = None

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


def at_version(unit):
    """AT^DGMR? (and H30's at^damr=0,"serial"): the unit's version between quotes."""

    def handler(session, arg):
        state = session.state
        with state.lock:
            version = state.versions[unit]
        return ['^%s: "%s"' % ("DAMR" if arg.startswith("0,") else "DGMR", version), "OK"]

    return handler


def at_uart(n):
    """AT^UARTnSET? reads, AT^UARTnSET="ip","port","port","baud","8","1","N" sets the modem UART forwarding."""

    def handler(session, arg):
        state = session.state
        with state.lock:
            if arg == "?":
                return ["^UART%sSET: %s" % (n, ",".join('"%s"' % f for f in state.uart_set[n])), "OK"]
            fields = [f.strip().strip('"') for f in arg.split(",")]
            if len(fields) != 7 or not fields[3].isdigit():
                return ["ERROR"]
            state.uart_set[n] = fields
        return ["OK"]

    return handler


def at_bandwidth(session, arg):
    """AT^DSONSSB? reads, AT^DSONSSB=ul,dl sets the uplink/downlink bandwidth codes (0..5)."""
    state = session.state
    with state.lock:
        if arg == "?":
            return ["^DSONSSB: %d,%d" % state.bandwidth, "OK"]
        try:
            ul, dl = (int(x) for x in arg.split(","))
        except ValueError:
            return ["ERROR"]
        if not (0 <= ul <= 5 and 0 <= dl <= 5):
            return ["ERROR"]
        state.bandwidth = (ul, dl)
    return ["OK"]


# AT command name (lower case, the text before "=" or "?") -> handler(session, arg) giving the reply lines;
# a query gets arg "?".
AT_HANDLERS = {
    "at^uart1set": at_uart("1"),
    "at^uart2set": at_uart("2"),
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
COMMAND_START = re.compile(r"(?i)(?=at[+^])")


def commands(text):
    for line in re.split(r"[\r\n]+", text):
        for command in COMMAND_START.split(line):
            if command.strip():
                yield command.strip()


class AtServer:
    def __init__(self, state, name, address, unit, handlers=AT_HANDLERS):
        self.state = state
        self.name = name
        self.unit = unit
        self.address = address
        # Each server answers AT^DGMR? with its own unit's version.
        self.handlers = dict(handlers, **{"at^dgmr": at_version(unit)})
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        self.sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        bind(self.sock, (address, AT_PORT))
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
        if name.endswith("?"):
            name, arg = name[:-1], "?"
        name = name.strip().lower()
        handler = self.handlers.get(name)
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
                    # A reply's lines leave in one write, as the module sends them together.
                    replies = self.answer(session, command)
                    if replies:
                        session.send("\r\n".join(replies))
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


def udp_uart(peer, text):
    """AT+UART -n0 -b<baud> -d8 -p78 -s1 sets, AT+UART -n0 -? reads the sky unit's UART baud rate (H12Pro)."""
    with peer.state.lock:
        if "-?" in text:
            return '{"BAUDRATE":%d}' % peer.state.uart
        baud = re.search(r"-b(\d+)", text)
        if not baud:
            return "AT+ERROR"
        peer.state.uart = int(baud.group(1))
    return "AT+OK"


def udp_sbus(peer, text):
    """AT+SBUS -s{"Failsafe":[16 values]} sets, AT+SBUS -? reads the values sent when SBUS is lost (H12Pro)."""
    with peer.state.lock:
        if "-?" in text:
            return json.dumps({"Failsafe": peer.state.failsafe})
        try:
            values = json.loads(text[text.index("{"):text.rindex("}") + 1])["Failsafe"]
        except (ValueError, KeyError):
            return "AT+ERROR"
        if len(values) != 16:
            return "AT+ERROR"
        peer.state.failsafe = [int(v) for v in values]
    return "AT+OK"


def udp_wps(peer, text):
    """AT+WPS: pairs the RC module with the sky unit; it answers with its link status once paired."""
    return udp_info(peer, text)


PREFIX = b"fengyingdianzi:"


def frame(cmd, body):
    """A binary frame: prefix, command, length, body, XOR of all before."""
    data = PREFIX + bytes([cmd, len(body)]) + body
    cs = 0
    for b in data:
        cs ^= b
    return data + bytes([cs])


def mcu_uart_get(peer, data):
    """B1 "UART": the sky MCU's two UART baud rate codes (H30)."""
    with peer.state.lock:
        return frame(0xB1, peer.state.mcu_uart)


def mcu_uart_set(peer, data):
    """B2 u0 u1: sets the sky MCU's UART baud rate codes 0..9 (H30)."""
    codes = data[17:19]
    if len(codes) != 2 or max(codes) > 9:
        return frame(0xB2, b"NO")
    with peer.state.lock:
        peer.state.mcu_uart = bytes(codes)
    return frame(0xB2, b"OK")


def mcu_version(peer, data):
    """F1 "VERSION": the sky MCU's version text (H30)."""
    with peer.state.lock:
        return frame(0xF1, peer.state.versions["mcu"].encode())


def mcu_key(peer, data):
    """C2 <16 digits>: the pairing key the sky side takes (H30)."""
    key = data[17:33].decode(errors="replace")
    if len(key) != 16 or not key.isdigit():
        return frame(0xC2, b"NO")
    with peer.state.lock:
        peer.state.sky_key = key
    return frame(0xC2, b"OK")


# Command name (upper case, the text before "=", "?" or a space; for a binary frame the command byte in hex)
# -> handler(peer, text or frame bytes) giving the reply (str or bytes) or None; a datagram with no handler is
# only logged.
UDP_HANDLERS = {
    "AT+INFO": udp_info,
    "AT+UART": udp_uart,
    "AT+SBUS": udp_sbus,
    "AT+WPS": udp_wps,
    "B1": mcu_uart_get,
    "B2": mcu_uart_set,
    "F1": mcu_version,
    "C2": mcu_key,
}


class UdpPeer:
    """A unit on the UDP air link: answers each datagram from the handler of its command name."""

    def __init__(self, state, name, unit, address, port, handlers=UDP_HANDLERS, reports=False):
        self.state = state
        self.name = name
        self.unit = unit
        self.handlers = handlers
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        bind(self.sock, (address, port))
        # Where the unsolicited reports go: the SDK's own port on this host until a datagram comes from it.
        self.last_peer = (HOST, port)
        threading.Thread(target=self.serve, daemon=True).start()
        if reports:
            threading.Thread(target=self.report, daemon=True).start()

    def report(self):
        """The RC module's status report (SYS_INFO, as AT+INFO gives it), every 200 ms."""
        while True:
            time.sleep(0.2)
            self.sock.sendto(udp_info(self, "").encode(), self.last_peer)

    def serve(self):
        while True:
            data, peer = self.sock.recvfrom(4096)
            self.last_peer = peer
            text = data.decode(errors="replace").strip()
            name = re.split(r"[=?\s]", text, 1)[0].upper()
            if data.startswith(PREFIX) and len(data) > len(PREFIX):
                name, text = "%02X" % data[len(PREFIX)], data
            log("%s: got %s from %s:%d" % (self.name, text if isinstance(text, str) and text.isprintable() else data.hex(),
                                             peer[0], peer[1]))
            handler = self.handlers.get(name)
            if handler:
                reply = handler(self, text)
                if reply:
                    self.sock.sendto(reply.encode() if isinstance(reply, str) else reply, peer)


# ---- AT over the air-link module's serial port (H20/H30 /dev/ttyMSM2, served by rc_device.py) ------------

def serial_later(state, line, delay=0.3):
    """Sends an unsolicited line on the module's serial port a moment later."""
    threading.Timer(delay, state.send, [line]).start()


def serial_linked(state):
    """^DIPANI: n, the sky units linked: 1 while the radio is on (H30); the sky's key is
    kept by the namespace process, so it is not compared here."""
    with state.lock:
        return "^DIPANI: %d" % (1 if state.radio_on else 0)


def serial_key(session, arg):
    """AT^DAPI? reads, AT^DAPI="<16 digits>" sets the module's link key (H30)."""
    state = session.state
    with state.lock:
        if arg == "?":
            return ['^DAPI: "%s"' % state.key, "OK"]
        key = arg.strip('"')
        if len(key) != 16 or not key.isdigit():
            return ["ERROR"]
        state.key = key
    return ["OK"]


def serial_reports(session, arg):
    """AT^DAPR=1 reports the link (^DIPANI) a moment later, AT^DAPR=0 stops reporting (H30)."""
    if arg == "1":
        serial_later(session.state, serial_linked(session.state))
    elif arg != "0":
        return ["ERROR"]
    return ["OK"]


def serial_radio(session, arg):
    """AT+cfun=0 turns the module's radio off, AT+cfun=1 on; once on it reports the link (^DIPANI) (H30)."""
    state = session.state
    if arg not in ("0", "1"):
        return ["ERROR"]
    with state.lock:
        state.radio_on = arg == "1"
    if arg == "1":
        serial_later(state, serial_linked(state))
    return ["OK"]


def serial_match(session, arg):
    """AT^MATCH_KEY=1 starts pairing, AT^MATCH_KEY=0 ends it and reports the result ^DIPAN: 0,1 (H20)."""
    state = session.state
    if arg not in ("0", "1"):
        return ["ERROR"]
    with state.lock:
        was, state.matching = state.matching, arg == "1"
    if arg == "0" and was:
        serial_later(state, "^DIPAN: 0,1")
    return ["OK"]


# Command name (lower case) -> handler(session, arg) giving the reply lines; a query gets arg "?". The serial
# port has one session, which holds only the state.
SERIAL_HANDLERS = {
    "at^dgmr": at_version("rc"),
    "at^damr": at_version("sky"),
    "at^dsonssb": at_bandwidth,
    "at^dapi": serial_key,
    "at^dapr": serial_reports,
    "at+cfun": serial_radio,
    "at^match_key": serial_match,
}


def serial_answer(state, line):
    """The reply lines to one command line on the module's serial port ([] for one it does not know)."""
    # H30's key reset: 16 bare digits, which the module takes as its key; the next command may follow at once.
    digits = re.match(r"\s*(\d{16})(.*)", line)
    if digits:
        log("serial: got %s" % digits.group(1))
        with state.lock:
            state.key = digits.group(1)
        return ["OK"] + (serial_answer(state, digits.group(2)) if digits.group(2).strip() else [])
    name, _, arg = line.strip().partition("=")
    if name.endswith("?"):
        name, arg = name[:-1], "?"
    handler = SERIAL_HANDLERS.get(name.strip().lower())
    if not handler:
        return []
    log("serial: got %s" % line.strip())
    return handler(types.SimpleNamespace(state=state), arg.strip())


# ---- the models ----------------------------------------------------------------------------------

def start(state):
    model = state.model
    if model == "H12PRO":
        UdpPeer(state, "sky", "sky", "10.88.0.10", 12580)
        UdpPeer(state, "rc-module", "rc", "10.88.0.11", 12580, reports=True)
    elif model == "H20":
        AtServer(state, "at-rc2", "10.88.0.66", "rc")
        AtServer(state, "at-sky", "10.88.0.101", "sky")
    elif model == "H30":
        UdpPeer(state, "sky-mcu", "mcu", "10.88.0.101", 1901)
        AtServer(state, "at-rc2", "10.88.0.66", "rc")
        AtServer(state, "at-sky2", "10.88.0.10", "sky")


def main():
    state = State(sys.argv[1].upper())
    start(state)
    log("ready", state.model)
    rc_device.control(state)


if __name__ == "__main__":
    main()
