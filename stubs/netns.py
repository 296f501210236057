"""Network namespace for the stand-ins whose port equals the SDK's own (UDP 12580, 1901, 14550, ...).

The SDK binds its port on this host; such a peer can't share this host's addresses, so it lives in the
namespace "rcsdk", reached over a veth pair: this host is 10.88.0.1, the peers are 10.88.0.<n>.
"""
import subprocess

NS = "rcsdk"
HOST = "10.88.0.1"


def address(n):
    return "10.88.0.%d" % n


def ip(*args, check=True):
    return subprocess.run(("ip",) + args, check=check, capture_output=True)


def ensure(*hosts):
    """Makes the namespace and its link once, and gives it the peer addresses 10.88.0.<n> for each n."""
    if ip("netns", "exec", NS, "true", check=False).returncode != 0:
        ip("netns", "add", NS)
    if ip("link", "show", "rcsdk0", check=False).returncode != 0:
        ip("link", "add", "rcsdk0", "type", "veth", "peer", "name", "rcsdk1")
        ip("link", "set", "rcsdk1", "netns", NS)
        ip("addr", "add", HOST + "/24", "dev", "rcsdk0")
        ip("link", "set", "rcsdk0", "up")
        ip("netns", "exec", NS, "ip", "link", "set", "lo", "up")
        ip("netns", "exec", NS, "ip", "link", "set", "rcsdk1", "up")
    for n in hosts:
        ip("netns", "exec", NS, "ip", "addr", "add", address(n) + "/24", "dev", "rcsdk1", check=False)


def inside(argv, **kwargs):
    """Starts a program inside the namespace."""
    return subprocess.Popen(["ip", "netns", "exec", NS] + list(argv), **kwargs)
