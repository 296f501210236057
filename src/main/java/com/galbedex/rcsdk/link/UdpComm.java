/*
 * UDP link bound to a local port. connect binds a DatagramSocket to the port in address[0], or
 * 8091 when none is given, then starts a reader and a sender thread. sendData builds a packet for
 * the host in address[0] and the port in address[1] and queues it; the sender thread takes packets
 * and sends them. The reader receives into a 4096-byte buffer and reports each datagram with its
 * sender's host and port. With no fixed peer, connected only means the socket was bound and the
 * threads started.
 */
package com.galbedex.rcsdk.link;

import com.galbedex.rcsdk.common.error.SkyException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @Description: UDP 通信链路
 */
public class UdpComm extends AbstractComm {
    /**
     * Used when connect gets a null or empty address array.
     */
    public static final int DEFAULT_PORT = 8091;
    /**
     * 本机端口，
     */
    public int port = DEFAULT_PORT;
    /**
     * isConnect returns only this flag; it is set by connect and cleared by disconnect.
     */
    public boolean connected = false;
    /**
     * 使用本机的地址和端口
     */
    public DatagramSocket socket;

    public UdpReadThread readThread;
    public UdpSendThread sendThread;
    /**
     * 待发送数据队列
     */
    public final LinkedBlockingQueue<DatagramPacket> sendQueue = new LinkedBlockingQueue<>();


    @Override
    public synchronized void connect(String[] address) {
        try {
            if (address != null && address.length >= 1) {
                // For example {"9000"} binds port 9000. A non-numeric entry throws
                // NumberFormatException, which is not a SocketException, so it leaves connect with
                // no fail callback.
                port = Integer.parseInt(address[0]);
            }
            //1.构造UDP信息，原生构造方法中socket会处于bind状态
            socket = new DatagramSocket(null);
            // The socket is created unbound and bound here, so a port already in use throws into
            // the catch below. Port 0 lets the system pick a free port.
            socket.bind(new InetSocketAddress(port));
            //2.读写线程
            readThread = new UdpReadThread();
            // The threads start only after the bind succeeds.
            readThread.start();
            sendThread = new UdpSendThread();
            sendThread.start();
            connected = true;
            //3.回调“连接成功”
            callOnConnectSuccess();
        } catch (SocketException e) {
            // A socket whose bind failed is closed again, so it leaks no descriptor.
            if (socket != null) socket.close();
            // The failure carries code 0 and the exception text.
            callOnConnectFail(new SkyException(0, e.toString()));
        }
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                // Closing makes a receive that is blocked on the reader thread throw; that
                // exception is ignored and the loop ends once running is cleared.
                socket.close();
            } catch (Exception ignored) {
            }
        }
        // When connect never succeeded the threads are null; the resulting exception is ignored.
        try {
            readThread.interrupt();
            sendThread.interrupt();
        } catch (Exception ignored) {
        }
        // Later sends are dropped and unsent ones discarded, so none go out after a reconnect.
        socket = null;
        sendQueue.clear();
        connected = false;
        // Reported on every call, whether or not connected was true before.
        callOnDisconnect();
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public void sendData(String[] address, byte[] data) {
        // Null before connect and after disconnect, so such sends are dropped.
        if (socket == null) {
            return;
        }
        if (data == null || data.length == 0) {
            return;
        }
        try {
            String ip = address[0];
            // address must hold the host at index 0 and the port at index 1. A missing entry, a
            // bad port or a failed host lookup throws here; the error is printed and the packet is
            // dropped. A host name is resolved on the caller's thread.
            int targetPort = Integer.parseInt(address[1]);
            //往队列发送数据
            sendQueue.offer(new DatagramPacket(data, data.length, InetAddress.getByName(ip), targetPort));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读数据线程，不断读
     */
    public class UdpReadThread extends Thread {

        public boolean running = false;

        public UdpReadThread() {
            super("UDPComm-ReadDataThread");
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    //1.读取数据包
                    byte[] buffer = new byte[4096];
                    // DatagramSocket.receive cuts off any part of a datagram that is longer than
                    // this 4096-byte buffer.
                    DatagramPacket udpPacket = new DatagramPacket(buffer, buffer.length);
                    //阻塞
                    socket.receive(udpPacket);
                    //2.获取数据包裹实际数据，通知
                    byte[] data = new byte[udpPacket.getLength()];
                    // getLength is the size actually received, so a 20-byte datagram yields a
                    // 20-byte array.
                    System.arraycopy(buffer, 0, data, 0, udpPacket.getLength());
                    // The sender's host and port come as strings in the same order sendData
                    // expects, so a reply can pass this array back unchanged.
                    callOnReadData(new String[]{udpPacket.getAddress().getHostAddress(), String.valueOf(udpPacket.getPort())}, data);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public synchronized void start() {
            // running is set before the thread starts, so the receive loop runs.
            running = true;
            super.start();
        }

        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }
    }

    /**
     * 发送数据线程，不断发
     */
    public class UdpSendThread extends Thread {

        public boolean running = false;

        public UdpSendThread() {
            super("UDPComm-SendDataThread");
        }

        @Override
        public synchronized void start() {
            // running is set before the thread starts, so the send loop runs.
            running = true;
            super.start();
        }

        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }

        @Override
        public void run() {
            super.run();
            //1.负责发消息
            while (running) {
                // take blocks until a packet is queued or the thread is interrupted. An
                // InterruptedException is ignored, and the loop then checks running.
                try {
                    //2.获取要发送的数据
                    DatagramPacket data = sendQueue.take();
                    //有则发送
                    if (data != null) {
                        // A send error is ignored, and that packet is lost.
                        socket.send(data);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

}
