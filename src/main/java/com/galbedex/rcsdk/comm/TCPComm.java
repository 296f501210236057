/*
 * Carries the AbstractComm link over a TCP socket to a remote host and port, with a default port
 * of 8093. connect and disconnect don't do their work on the caller's thread; each posts a task to
 * a single-thread executor, eventQueue, so setup and teardown run one at a time in call order. A
 * successful connect starts a read thread that hands chunks to callOnReadData and a send thread
 * that drains sendDataQueue into the socket. When requested, it also starts a ping thread that
 * disconnects once a ping shows full packet loss. The socket and isConnect are guarded by lock.
 * Whichever of the read thread, send thread or disconnect task first finds isConnect true clears
 * it and reports the drop, so each connection's drop is reported once.
 */
package com.galbedex.rcsdk.comm;

import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.link.AbstractComm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通信连接方式 -> 协议和端口
 * <p>
 * TCP -> 8093
 */
public class TCPComm extends AbstractComm {

    private static final boolean isDebug = false;

    /**
     * 默认的远程端口
     */
    public static final int DEF_REMOTE_PORT = 8093;

    // 同步锁
    private final Object lock = new Object();
    // Socket
    private Socket socket;
    /**
     * The threads of the current connection, replaced by each connect; the disconnect task
     * interrupts and joins the read and send threads.
     */
    private ReadDataThread readDataThread;
    private SendDataThread sendDataThread;
    private PingThread pingThread;
    // 发送数据队列
    private final LinkedBlockingQueue<byte[]> sendDataQueue = new LinkedBlockingQueue<>();
    /**
     * The remote host and port used until connect is given args; a connect with null args reuses
     * the last ones.
     */
    private String remoteIp = "192.168.4.1";
    private int remotePort = DEF_REMOTE_PORT;
    /**
     * The threads and tasks read and change this under lock; isConnect() also needs the socket to
     * report connected.
     */
    private boolean isConnect = false;
    private boolean isPing = false;

    private Thread thread;
    private volatile int sendBytesCount = 0;
    private volatile int readBytesCount = 0;

    /**
     * Replaced by a new single-thread executor on each connect; the disconnect task shuts down the
     * one it ran on.
     */
    private ExecutorService eventQueue;

    /**
     * Returns false instead of throwing when eventQueue is null before any connect, or when the
     * executor is already shut down; the task then never runs.
     */
    private boolean execute(Runnable runnable) {
        try {
            eventQueue.execute(runnable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every 1.5 s, runs one ping to the remote host and disconnects the link when the output
     * reports 100% packet loss. Exceptions are ignored, so the loop keeps going until running is
     * cleared.
     */
    public class PingThread extends Thread {

        public boolean running = false;
        private final TCPComm owner = TCPComm.this;

        @Override
        public void run() {
            super.run();
            this.running = true;
            while (this.running) {
                try {
                    Thread.sleep(1500);
                    // The ping options send one echo request with a 2-second deadline; only the
                    // exact text "100% packet loss" in the output counts as a drop.
                    if (runCommand("ping -c 1 -w 2 " + owner.remoteIp).indexOf("100% packet loss") != -1) {
                        running = false;
                        // disconnect only posts a task, and that task later interrupts this
                        // thread, which has already stopped its loop.
                        owner.disconnect();
                    }
                } catch (Exception e) {
                }
            }
        }

        public String runCommand(String command) throws IOException, InterruptedException {
            Process process;
            process = Runtime.getRuntime().exec(command);
            // Output is read only after the process exits; stdout lines come first, then stderr
            // lines, each followed by ';'. For example, lines a and b give "a;b;".
            process.waitFor();
            final BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // Grab the results
            StringBuilder result = new StringBuilder();
            String s;
            while ((s = stdInput.readLine()) != null) {
                result.append(s).append(";");
            }
            while ((s = stdError.readLine()) != null) {
                result.append(s).append(";");
            }
            // Also closes the process's streams, which would otherwise stay open.
            process.destroy();
            return result.toString();
        }

        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }
    }

    /**
     * running is set in start rather than run, so an interrupt that comes before the thread runs
     * still stops it. Each pass fetches the socket's output stream under lock and then blocks on
     * the queue.
     */
    public class SendDataThread extends Thread {


        public boolean running = false;
        private final TCPComm owner = TCPComm.this;
        public SendDataThread() {
            super("TCPComm-SendDataThread");
        }

        @Override
        public synchronized void start() {
            this.running = true;
            super.start();
        }

        @Override
        public void interrupt() {
            this.running = false;
            super.interrupt();
        }

        public OutputStream out;

        @Override
        public void run() {
            super.run();
            while (this.running) {

                try {
                    synchronized (owner.lock) {
                        try {
                            // If the fetch fails, out keeps its value from the previous pass.
                            this.out = owner.socket.getOutputStream();
                        } catch (Exception e) {
                        }
                    }
                    byte[] data = null;
                    try {
                        // An interrupt from the disconnect task ends take early; data stays null,
                        // and the loop then sees running false and ends.
                        data = owner.sendDataQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (data != null && data.length > 0) {
                        this.out.write(data);
                        this.out.flush();
                    }
                } catch (IOException e) {
                    // A failed write marks the link down.
                    this.running = false;
                    boolean receiveDisconnect = false;
                    synchronized (owner.lock) {
                        // Only the first thread to find isConnect true reports the drop. The
                        // socket is closed either way, which also makes the read thread's blocked
                        // read fail.
                        if (owner.isConnect) {
                            owner.isConnect = false;
                            receiveDisconnect = true;
                        }
                        try {
                            owner.socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (receiveDisconnect) {
                        owner.callOnDisconnect();
                    }
                }
            }
        }
    }

    /**
     * Reads into a 1024-byte buffer and hands each chunk to the listener. Any exception ends the
     * thread, and the first thread to clear isConnect reports the drop.
     */
    public class ReadDataThread extends Thread {

        public boolean running = false;
        private final TCPComm owner = TCPComm.this;
        public ReadDataThread() {
            super("TCPComm-ReadDataThread");
        }

        public InputStream input;

        @Override
        public void run() {
            super.run();
            while (this.running) {
                try {
                    synchronized (owner.lock) {
                        try {
                            this.input = owner.socket.getInputStream();
                        } catch (Exception e) {
                        }
                    }
                    // A false result means the link has already dropped, so the thread goes
                    // straight to the catch block and ends.
                    if (owner.isConnect()) {
                        byte[] buffer = new byte[1024];
                        int count = -1;
                        while ((count = this.input.read(buffer)) > 0) {
                            // Copied to exactly count bytes so the listener gets an array the next
                            // read won't overwrite.
                            byte[] readBytes = new byte[count];
                            System.arraycopy(buffer, 0, readBytes, 0, count);
                            // 读取数据
                            owner.callOnReadData(null, readBytes);
                        }
                        // read gives -1 once the server has closed the connection: a disconnect.
                        throw new Exception("closed by server");
                    }else{
                        throw new Exception("no connected");
                    }
                } catch (Exception e) {
                    // Any exception ends the loop, including a read failing on a socket closed by
                    // disconnect or by the send thread.
                    this.running = false;
                    boolean receiveDisconnect = false;
                    synchronized (owner.lock) {
                        if (owner.isConnect) {
                            owner.isConnect = false;
                            receiveDisconnect = true;
                        }
                        try {
                            owner.socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (receiveDisconnect) {
                        owner.callOnDisconnect();
                    }
                }
            }
        }

        @Override
        public synchronized void start() {
            // Set before the thread runs, so an early interrupt still stops it.
            this.running = true;
            super.start();
        }

        @Override
        public void interrupt() {
            this.running = false;
            super.interrupt();
        }
    }

    /**
     * 连接方式 -> 连接Socket后监听读取数据以及写数据
     *
     * @param args {String ip, int port, int ping(1 为开启)}, 为 null 时沿用上次的参数
     */
    @Override
    public synchronized void connect(final String[] args) {
        // With args, all three entries are required. For example, args[1] "9000" and args[2] "1"
        // give port 9000 with ping on, and any other number turns ping off. A non-number throws
        // NumberFormatException to the caller.
        if (args != null) {
            if (args.length < 3) {
                throw new IllegalArgumentException("args length < 3");
            }
            this.remoteIp = args[0];
            this.remotePort = Integer.parseInt(args[1]);
            this.isPing = (Integer.parseInt(args[2]) == 1);
        }
        // A disconnect still queued or running on the previous executor finishes before this
        // connect starts, so it cannot interrupt the new threads or close the new socket.
        final ExecutorService previous = eventQueue;
        if (eventQueue != null) {
            // shutdown lets tasks already queued on the old executor finish, while the new
            // executor takes this connect task.
            eventQueue.shutdown();
        }
        eventQueue = Executors.newSingleThreadExecutor();
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits without a limit for the old executor's tasks to end.
                    if (previous != null) previous.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                try {
                    synchronized (TCPComm.this.lock) {
                        // The socket is created and connected under lock, so the threads never see
                        // a half-set socket or flag. The connect attempt times out after 10000 ms.
                        TCPComm.this.socket = new Socket();
                        TCPComm.this.socket.setKeepAlive(true);
                        TCPComm.this.socket.setTcpNoDelay(true);
                        TCPComm.this.socket.setReuseAddress(true);
                        TCPComm.this.socket.connect(new InetSocketAddress(remoteIp, remotePort), 10000);
                        TCPComm.this.isConnect = true;
                    }
                    // Data given while disconnected is dropped, not sent on this connection.
                    TCPComm.this.sendDataQueue.clear();
                    // 开启读数据线程
                    TCPComm.this.readDataThread = new ReadDataThread();
                    TCPComm.this.readDataThread.start();

                    TCPComm.this.sendDataThread = new SendDataThread();
                    TCPComm.this.sendDataThread.start();

                    if (isPing) {
                        TCPComm.this.pingThread = new PingThread();
                        TCPComm.this.pingThread.start();
                    }
                    TCPComm.this.callOnConnectSuccess();
                } catch (IOException e) {
                    // Only an IOException, including a connect timeout, is reported as a failure
                    // with code 0; isConnect stays false and no thread starts.
                    callOnConnectFail(new SkyException(0, e.toString()));
                }
            }
        });
    }

    /**
     * 断开连接 -> 关闭Socket
     */
    @Override
    public synchronized void disconnect() {
        // The executor is captured so the task can shut down the executor it runs on once its own
        // work is done. A further disconnect without a new connect then makes execute fail; the
        // failure is caught and nothing runs. A new connect waits for that executor to end.
        final ExecutorService queue = eventQueue;
        execute(new Runnable() {
            @Override
            public void run() {
                // 断开读线程
                try {
                    // The thread fields are null before any successful connect; the
                    // NullPointerException is caught and the teardown goes on.
                    TCPComm.this.readDataThread.interrupt();
                } catch (Exception ignored) {
                }
                // 断开发送线程
                try {
                    // Interrupting wakes the send thread from take so it can see running is false.
                    TCPComm.this.sendDataThread.interrupt();
                } catch (Exception ignored) {
                }

                try {
                    if (TCPComm.this.pingThread != null) TCPComm.this.pingThread.interrupt();
                } catch (Exception ignored) {
                }

                boolean receiveDisconnect = false;
                synchronized (TCPComm.this.lock) {
                    try {
                        // Closing the socket makes the read thread's blocked read fail, so it
                        // leaves its loop.
                        TCPComm.this.socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The drop is reported only if the link was up and no read or send thread had
                    // already cleared the flag.
                    if (TCPComm.this.isConnect) {
                        receiveDisconnect = true;
                        TCPComm.this.isConnect = false;
                    }
                }
                // The read and send threads end before a later connect, which waits for this
                // executor, starts; so neither closes the new socket or clears its flag.
                try {
                    TCPComm.this.readDataThread.join();
                    TCPComm.this.sendDataThread.join();
                } catch (Exception ignored) {
                }
                // callOnDisconnect
                if (receiveDisconnect) {
                    TCPComm.this.callOnDisconnect();
                }
                if (queue != null) queue.shutdown();
            }
        });
    }

    @Override
    public boolean isConnect() {
        try {
            // False until a connect task has set up a socket, and false after any drop clears the
            // flag.
            return isConnect && socket != null && socket.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 发送数据
     *
     * @param args 连接方式所需的可变参数
     * @param data 数据
     */
    @Override
    public void sendData(String[] args, byte[] data) {
        // Checks for a socket, not for a live link; data queued while disconnected is cleared by
        // the next successful connect. put on the unbounded queue does not block.
        if (socket != null && data != null && data.length != 0) {
            try {
                sendDataQueue.put(data);
            } catch (Exception ignored) {
            }
        }
    }

}
