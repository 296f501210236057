/*
 * Carries the AbstractComm link over a serial port. connect parses a string array of settings,
 * opens the port through SerialPort's builder, and starts two threads. A write thread drains
 * sendQueue into the output stream. A read thread polls the input stream and hands each chunk to
 * callOnReadData. sendData only queues bytes, and the volatile connected flag gates both sendData
 * and the write loop. disconnect is synchronized on the instance; it stops both threads, closes
 * the streams and the port, and reports the drop. It runs either from a caller or from the write
 * thread when that loop ends on its own.
 */
package com.galbedex.rcsdk.comm;

import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.link.AbstractComm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPortComm extends AbstractComm {
    // 串口配置
    public String portName;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public int parity;
    public int flags;
    public int readTimeout;
    public int writeTimeout;
    /**
     * Size of each read buffer; connect resets it to 2048 when args[8] is missing or not a number.
     */
    public int readBufferSize = 2048;

    // 资源与线程
    public SerialPort serialPort;
    public InputStream inputStream;
    public OutputStream outputStream;
    public SerialReadThread readThread;
    public Thread writeThread;

    /**
     * Volatile because connect, disconnect and the read thread write it while the write thread
     * loops on it.
     */
    public volatile boolean connected;
    /**
     * Unbounded, so offer in sendData never blocks. disconnect clears it, so bytes left from one
     * connection are not sent on the next.
     */
    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    public final Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (connected) {
                    try {
                        // take blocks until data arrives. The loop only sees connected turn false
                        // once disconnect wakes it by interrupting this thread.
                        byte[] data = sendQueue.take();
                        if (outputStream != null && data != null) {
                            try {
                                outputStream.write(data);
                                outputStream.flush();
                            } catch (Exception e1) {
                                // A failed write is only logged; the loop keeps running and those
                                // bytes are lost.
                                e1.printStackTrace();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from disconnect lands here and ends the loop.
                        break;
                    }
                }
            } finally {
                // A write loop that ends on its own runs disconnect from this thread. One stopped
                // by disconnect finds writeThread cleared or replaced once that call is done and
                // leaves it, so the drop is reported once and a port opened by a later connect
                // stays open.
                try {
                    synchronized (SerialPortComm.this) {
                        if (writeThread == Thread.currentThread()) disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void connect(String[] args) {
        // 参数解析
        try {
            // Each argument is parsed on its own, and a missing entry, null array or non-number
            // keeps a fallback. portName and baudRate keep their values from an earlier connect,
            // while the rest get defaults. For example, {"/dev/ttyS1", "9600"} gives 8 data bits,
            // 1 stop bit, parity 0, flags 0, read timeout 0, write timeout -1 and a buffer of
            // 2048. The order here is port, baud, data bits, stop bits, parity, flags, read
            // timeout, write timeout, buffer size.
            portName = args[0];
        } catch (Exception ignored) {
        }
        try {
            baudRate = Integer.parseInt(args[1]);
        } catch (Exception ignored) {
        }
        try {
            dataBits = Integer.parseInt(args[2]);
        } catch (Exception ignored) {
            dataBits = 8;
        }
        try {
            stopBits = Integer.parseInt(args[3]);
        } catch (Exception ignored) {
            stopBits = 1;
        }
        try {
            parity = Integer.parseInt(args[4]);
        } catch (Exception ignored) {
            parity = 0;
        }
        try {
            flags = Integer.parseInt(args[5]);
        } catch (Exception ignored) {
            flags = 0;
        }
        try {
            readTimeout = Integer.parseInt(args[6]);
        } catch (Exception ignored) {
            readTimeout = 0;
        }
        try {
            writeTimeout = Integer.parseInt(args[7]);
        } catch (Exception ignored) {
            writeTimeout = -1;
        }
        try {
            readBufferSize = Integer.parseInt(args[8]);
        } catch (Exception ignored) {
            readBufferSize = 2048;
        }

        try {
            // A port that can't be opened, through missing permission or a native failure, throws
            // here. Control then skips to callOnConnectFail with code 0 and the exception text,
            // and no thread starts.
            serialPort = SerialPort.newBuilder(portName, baudRate)
                    .setFlags(flags)
                    .setParity(parity)
                    .setDataBits(dataBits)
                    .setStopBits(stopBits)
                    .setReadTimeout(readTimeout)
                    .setWriteTimeout(writeTimeout)
                    .build();

            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // Set before the threads start, since the write loop exits at once if it reads false.
            connected = true;

            // 发送线程
            writeThread = new Thread(writeTask);
            writeThread.start();

            // 接收线程
            if (inputStream != null) {
                readThread = new SerialReadThread();
                readThread.start();
            }


            // Reported only after both threads have been started.
            callOnConnectSuccess();
        } catch (Exception e) {
            callOnConnectFail(new SkyException(0, e.toString()));
        }
    }

    @Override
    public synchronized void disconnect() {
        // Cleared first, so sendData rejects new data at once and the interrupted write loop does
        // not go round again.
        connected = false;
        sendQueue.clear();
        if (writeThread != null) {
            try {
                writeThread.interrupt();
            } catch (Exception ignored) {
            }
            writeThread = null;
        }

        if (readThread != null) {
            try {
                readThread.interrupt();
            } catch (Exception ignored) {
            }
            readThread = null;
        }

        // The streams are closed before the native port close. Each step's failure is ignored so
        // the later steps still run.
        try {
            OutputStream os = outputStream;
            if (os != null) os.close();
        } catch (Exception ignored) {
        }
        outputStream = null;

        try {
            InputStream is = inputStream;
            if (is != null) is.close();
        } catch (Exception ignored) {
        }
        inputStream = null;

        try {
            SerialPort port = serialPort;
            if (port != null) port.close();
        } catch (Exception ignored) {
        }
        serialPort = null;

        // Reported on every call, including one made when nothing is open.
        callOnDisconnect();
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public void sendData(String[] args, byte[] data) {
        // Null data, or data sent while not connected, is dropped without notice; queued bytes are
        // written later by the write thread.
        if (data == null || !connected) return;
        sendQueue.offer(data);
    }

    public class SerialReadThread extends Thread {
        // Set from the start, not when run begins, so a disconnect that comes before the thread
        // runs still stops it.
        public volatile boolean running = true;

        public SerialReadThread() {
            super("SerialPortComm-ReadDataThread");
        }

        @Override
        public void run() {
            // Does nothing here, because this thread was built without a Runnable.
            super.run();
            while (running) {
                try {
                    if (inputStream == null) {
                        return;
                    }
                    // Polls available rather than blocking in read, sleeping 5 ms whenever nothing
                    // is buffered.
                    int available = inputStream.available();
                    if (available == 0) {
                        // Waits a little before asking again, so an idle port doesn't take a core.
                        Thread.sleep(5);
                        continue;
                    }

                    // A fresh buffer is made on each pass once data is available.
                    byte[] buffer = new byte[readBufferSize];
                    int len;
                    // Reads until read returns 0 or -1, then goes back to polling. Each chunk is
                    // copied to exactly len bytes, so the listener gets an array this loop won't
                    // overwrite.
                    while ((len = inputStream.read(buffer)) > 0) {
                        byte[] chunk = new byte[len];
                        System.arraycopy(buffer, 0, chunk, 0, len);
                        callOnReadData(null, chunk);
                    }
                } catch (Exception e) {
                    // A stop by disconnect, which reports the drop itself, ends the thread quietly
                    // and leaves connected to a later connect.
                    if (!running) return;
                    // Any other read error marks the link down and reports it, but leaves the port
                    // and streams open until disconnect is called.
                    connected = false;
                    running = false;
                    callOnDisconnect();
                }
            }
        }

        @Override
        public void interrupt() {
            // running is cleared before interrupting, so the catch block, which a sleep woken by
            // the interrupt reaches, sees the stop and returns quietly.
            running = false;
            super.interrupt();
        }
    }
}
