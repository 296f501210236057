package com.galbedex.rcsdk.link;

import com.galbedex.rcsdk.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description: TCP服务端
 * 服务端监听+客户端连接(接收-发送)
 */
public class TcpServerComm {

    /**
     * Owns one accepted client. run() reads on a pool worker, while send() queues bytes for this
     * handler's own send thread.
     */
    public static class ClientSocketHandler implements Runnable, ClientConnection {

        public LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
        public OutputStream outputStream;
        public Socket socket;
        public DataListener listener;
        public ClientSendThread sendThread;

        public ClientSocketHandler(Socket socket) {
            // outputStream is taken before the send thread starts, so bytes sent from the connect
            // callback, before run() begins on a worker, are written and not lost.
            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                Logger.getDefault().error("err:" + e);
            }
            sendThread = new ClientSendThread();
            sendThread.start();
            this.socket = socket;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                // This runs at most once. After the peer closes, read returns -1 and the break
                // ends it.
                while (socket.isConnected()) {
                    //关联
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    //1.读取数据,启动无限制数据读取
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        // Exact-length copy, because the buffer is reused by the next read. When
                        // no listener is set, the data is discarded.
                        byte[] data = new byte[length];
                        System.arraycopy(buffer, 0, data, 0, length);
                        if (listener != null) {
                            listener.onReadData(data);
                        }
                    }
                    // 对端关闭连接，结束读取
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getDefault().error("err:" + e);
            } finally {
                // Closing the streams and socket and then stopping the send thread tears the
                // handler down whichever side ends the link. Close errors, including on streams
                // never assigned, are ignored.
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
                Logger.getDefault().debug("close link");
                sendThread.interrupt();
            }
        }

        @Override
        public void send(byte[] data) {
            // Null or empty data is dropped. The queue is unbounded, so put does not block.
            if (data == null || data.length == 0) return;
            try {
                Logger.getDefault().debug("添加到发送队列");
                sendQueue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setDataListener(DataListener dataListener) {
            this.listener = dataListener;
        }

        @Override
        public Socket getSocket() {
            return socket;
        }

        public class ClientSendThread extends Thread {
            public boolean running = false;

            public ClientSendThread() {
                super("TCPServer-SendDataThread");
            }

            @Override
            public synchronized void start() {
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
                while (running) {
                    try {
                        byte[] bytes = sendQueue.take();
                        Logger.getDefault().debug("send data:" + Arrays.toString(bytes));
                        try {
                            outputStream.write(bytes);
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.getDefault().error("err:" + e);
                            try {
                                socket.close();
                            } catch (IOException ex) {
                                Logger.getDefault().debug("err:" + ex);
                            }
                            interrupt();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }


    /**
     * 某个客户端的连接以及数据的收发
     */
    public interface ClientConnection {
        void setDataListener(DataListener dataListener);

        void send(byte[] data);

        Socket getSocket();
    }

    /**
     * 客户端连接监听
     */
    public interface ClientAcceptListener {
        void onClientConnected(ClientConnection connection);
    }

    /**
     * 客户端数据监听
     */
    public interface DataListener {
        void onReadData(byte[] data);
    }

    public AcceptThread server = null;

    /**
     * 服务端与客户端建立连接
     *
     * @param port     监听端口
     * @param listener 客户端连接监听
     * @return 始终返回true
     */
    public boolean listen(int port, ClientAcceptListener listener) {
        // Each call replaces server with a new accept thread. A previous one keeps running unless
        // stop() was called first.
        server = new AcceptThread(port, listener);
        server.start();
        return true;
    }

    /**
     * Stops accepting. Existing client handlers keep running until their clients leave; the worker
     * pool then ends.
     */
    public void stop() {
        if (server != null) {
            server.interrupt();
        }
    }

    /**
     * 客户端连接线程
     */
    public static class AcceptThread extends Thread {
        /**
         * Each handler holds a thread until its client disconnects, so the pool hands every client
         * a thread of its own at once, and threads beyond the 4 core ones end after a minute idle.
         */
        public ThreadPoolExecutor workers = new ThreadPoolExecutor(4, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        public int port;
        public boolean running = false;
        public ClientAcceptListener listener;
        public ServerSocket serverSocket = null;

        public AcceptThread(int port, ClientAcceptListener listener) {
            this.listener = listener;
            this.port = port;
        }

        @Override
        public void run() {
            super.run();
            //1.建立ServerSocket
            try {
                serverSocket = new ServerSocket(port);
                Logger.getDefault().debug("create ServerSocket port:" + port);
            } catch (IOException e) {
                // If the port cannot be bound, running is cleared and the thread ends without
                // accepting.
                running = false;
                Logger.getDefault().error("err:" + e);
            }
            //2.等待客户端连接
            while (running) {
                try {
                    Logger.getDefault().debug("wait link");
                    Socket clientSocket = serverSocket.accept();
                    ClientSocketHandler handler = new ClientSocketHandler(clientSocket);
                    // The listener hears about the client before its handler reads, so it can set
                    // its data listener before the first bytes arrive.
                    //回调客户端连接
                    if (listener != null) {
                        listener.onClientConnected(handler);
                    }
                    workers.execute(handler);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.getDefault().error("err:" + e);
                }
            }
            // A stop that came before the socket was made found none to close; it is closed here.
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        @Override
        public void interrupt() {
            // running is cleared before the close, so when the close makes accept() throw, the
            // loop sees false and exits.
            // The socket is null when binding failed or has not happened yet. The pool ends once
            // the handlers still running are done.
            running = false;
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            workers.shutdown();
            super.interrupt();
        }

    }

}
