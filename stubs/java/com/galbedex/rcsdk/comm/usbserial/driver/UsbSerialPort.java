// Stand-in for the USB-serial adapter driver's port: its bytes go over TCP to the device stand-in named by
// the system property rcsdk.usbserial.address or the environment variable RCSDK_USBSERIAL_ADDRESS ("host:port").
package com.galbedex.rcsdk.comm.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class UsbSerialPort {
    public static final String ADDRESS_PROPERTY = "rcsdk.usbserial.address";
    public static final String ADDRESS_ENV = "RCSDK_USBSERIAL_ADDRESS";

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private Socket socket;
    private int baudRate, dataBits, stopBits, parity;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public synchronized void open(UsbDeviceConnection connection) throws IOException {
        if (socket != null) {
            throw new IOException("Already open");
        }
        String address = System.getProperty(ADDRESS_PROPERTY, System.getenv(ADDRESS_ENV));
        if (address == null || address.lastIndexOf(':') < 0) {
            throw new IOException("No device address in " + ADDRESS_PROPERTY + " or " + ADDRESS_ENV);
        }
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 2000);
        this.connection = connection;
        this.socket = s;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // No port runs at a baud rate that is not positive, so such a rate is refused.
        if (baudRate <= 0) {
            throw new IllegalArgumentException("baud rate not positive: " + baudRate);
        }
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    /**
     * Reads what has arrived, waiting at most timeout ms (0 waits without limit).
     * @return the number of bytes read, 0 when nothing came within the timeout
     */
    public int read(byte[] dest, int timeout) throws IOException {
        Socket s = openSocket();
        s.setSoTimeout(timeout);
        try {
            int n = s.getInputStream().read(dest);
            if (n < 0) {
                throw new IOException("Device closed the link");
            }
            return n;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    /**
     * Writes all of src; the link to the device stand-in does not block, so timeout is not needed.
     */
    public void write(byte[] src, int timeout) throws IOException {
        Socket s = openSocket();
        s.getOutputStream().write(src);
        s.getOutputStream().flush();
    }

    public synchronized void close() throws IOException {
        Socket s = socket;
        socket = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (s != null) {
            s.close();
        }
    }

    private synchronized Socket openSocket() throws IOException {
        if (socket == null) {
            throw new IOException("Port not open");
        }
        return socket;
    }
}
