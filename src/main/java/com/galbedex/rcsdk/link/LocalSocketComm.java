/*
 * Link over a datagram Unix-domain socket on the same device. connect takes a bind path and a
 * connect path, binds or connects as given, and starts a reader and a sender thread. sendData only
 * queues bytes on sendQueue; the sender thread drains that queue into the socket's output stream.
 * The reader copies each read into a new array and reports it through callOnReadData with a null
 * address. A drop is reported once, by disconnect() or by the reader, whichever clears connected
 * first under the instance lock.
 */
package com.galbedex.rcsdk.link;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.text.TextUtils;

import com.galbedex.rcsdk.common.error.SkyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * @Description: 本地Socket（本机）
 */
public class LocalSocketComm extends AbstractComm {

    /**
     * 本地域套接字
     */
    public LocalSocket socket = null;

    /**
     * 第一个参数，socket绑定的路劲
     * 第二个为空时不进行连接
     */
    public String bindPath = null;

    /**
     * 连接socket的地址（服务器地址）
     */
    public String connectPath = null;

    /**
     * 连接状态标志
     */
    public boolean connected = true;

    /**
     * 接收数据线程
     */
    public LocalReadThread readThread;
    /**
     * 发送数据线程
     */
    public LocalSendThread sendThread;

    /**
     * 待发送数据队列
     */
    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    @Override
    public void connect(String[] address) {
        // Fewer than two entries return with no callback at all, neither success nor failure, and
        // the previous socket is left as it was.
        if (address.length < 2) {
            return;
        }
        String bindPath = address[0];
        String connectPath = address[1];
        this.bindPath = bindPath;
        this.connectPath = connectPath;

        // SOCKET_DGRAM makes each write one datagram, and each read returns at most one.
        socket = new LocalSocket(LocalSocket.SOCKET_DGRAM);
        try {
            // 绑定地址
            if (!TextUtils.isEmpty(bindPath)) {
                // TextUtils.isEmpty is true for null as well, so a null or empty bind path skips
                // binding.
                socket.bind(new LocalSocketAddress(bindPath));
            }
            // 建立连接
            if (!TextUtils.isEmpty(connectPath)) {
                // With no connect path the socket stays unconnected, and isConnect then returns
                // false even though connected becomes true below.
                socket.connect(new LocalSocketAddress(connectPath));
            }

            // The threads start only after bind and connect succeed, so the failure path has no
            // threads to stop.
            readThread = new LocalReadThread();
            readThread.start();
            sendThread = new LocalSendThread();
            sendThread.start();
            // Set before the success callback, so a listener that calls isConnect from inside it
            // sees the new state.
            connected = true;
            callOnConnectSuccess();
        } catch (Exception e) {
            // The socket made above is closed again, so a failed bind or connect leaks no descriptor.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            callOnConnectFail(new SkyException(0, e.getMessage()));
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            //1.关闭套接字
            socket.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        //2.停止读写线程 (none run when connect failed)
        if (readThread != null) readThread.interrupt();
        if (sendThread != null) sendThread.interrupt();
        //3.更新连接状态 (under the lock, so only one of this call and the read thread reports)
        if (connected) {
            connected = false;
            callOnDisconnect();
        }

    }

    @Override
    public boolean isConnect() {
        // Null before the first connect.
        if (socket == null) {
            return false;
        } else {
            // Both must hold: the socket reports itself connected, and no drop has been reported.
            return socket.isConnected() && connected;
        }
    }

    @Override
    public void sendData(String[] address, byte[] data) {
        // Before any connect the data is dropped silently.
        if (socket == null) {
            return;
        }
        // Empty or null arrays are never queued, so the sender thread never writes a zero-length
        // datagram.
        if (data == null || data.length == 0) {
            return;
        }
        // The queue is unbounded, so put returns once the data is queued; the write happens later
        // on the sender thread.
        try {
            //往队列发送数据
            sendQueue.put(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送数据线程
     * 1.发送数据
     */
    public class LocalSendThread extends Thread {

        public boolean running = false;
        public OutputStream outputStream;

        public LocalSendThread() {
            super("LocalSocketComm-SendDataThread");
        }

        @Override
        public synchronized void start() {
            // running is set before the thread starts, so run() cannot see false and return at
            // once.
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
            // Built without a Runnable, Thread.run does nothing here.
            super.run();
            //1.获取输出流
            try {
                outputStream = socket.getOutputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each pass blocks in take until data or an interrupt arrives. A failed write is
            // printed and the loop goes on to the next queued array.
            while (running) {
                try {
                    //2.获取待发送数据
                    byte[] data = sendQueue.take();
                    //3.有则发送
                    if (data != null && data.length > 0) {
                        outputStream.write(data);
                        outputStream.flush();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取数据线程,不断读取数据
     */
    public class LocalReadThread extends Thread {

        public boolean running = false;
        public InputStream inputStream;

        public LocalReadThread() {
            super("LocalSocketComm-ReadDataThread");
        }

        @Override
        public void run() {
            super.run();
            //1.获取输入流
            try {
                inputStream = socket.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }

            while (running) {
                try {
                    //2.读取数据包
                    byte[] buffer = new byte[4096];
                    int length;
                    // A result of 0 leaves the inner loop, and the outer loop reads again while
                    // running is still true; -1, the end of the stream, is a drop.
                    while ((length = inputStream.read(buffer)) > 0) {
                        //3.拷贝缓冲区的有效数据
                        byte[] data = new byte[length];
                        // Copies just the bytes read, so for a 100-byte datagram the listener gets
                        // a 100-byte array and not the whole 4096-byte buffer.
                        System.arraycopy(buffer, 0, data, 0, length);
                        //4.回调
                        callOnReadData(null, data);
                    }
                    if (length < 0) throw new IOException("end of stream");
                } catch (Exception e) {
                    //表示连接断开
                    running = false;
                    // Any read error counts as a drop, including the one raised when disconnect()
                    // closes the socket; whichever of the two clears the flag first reports it.
                    synchronized (LocalSocketComm.this) {
                        if (connected) {
                            connected = false;
                            callOnDisconnect();
                        }
                    }
                }
            }
        }

        @Override
        public synchronized void start() {
            // running must be true before the thread starts, or the read loop would be skipped.
            running = true;
            super.start();
        }

        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }
    }

}
