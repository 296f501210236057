/*
 * Runs one background loop over a USB serial port. Each pass first writes out whatever write()
 * queued, then does one timed read, and reports the data, an idle read, or an exception to the
 * listener. Callers can queue bytes from any thread, while only the loop thread touches the port.
 * start() does nothing while running is already set. stop() only clears the flag, so the loop ends
 * after its current read or write returns. The timeouts are plain fields that the loop reads on
 * every pass.
 */
package com.galbedex.rcsdk.util;

import com.galbedex.rcsdk.comm.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;

/**
 * 串口读写循环：在自己的线程中先写出待发送的数据，再读取串口，读到数据、读超时或出错时通知监听器
 */
public class SerialIoManager implements Runnable {

    public interface SerialIoListener {
        /** 读到数据 */
        void onData(byte[] data);

        /** 读或写出错 */
        void onError(Exception e);

        /** 读超时，没有数据 */
        void onIdle();
    }

    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private final SerialIoListener listener;
    private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
    private final byte[] readBuffer = new byte[BUFFER_SIZE];
    private int readTimeout = 0;
    private int writeTimeout = 0;
    private volatile boolean running = false;

    public SerialIoManager(UsbSerialPort port, SerialIoListener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void setWriteTimeout(int timeout) {
        this.writeTimeout = timeout;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        new Thread(this, "SerialIoManager").start();
    }

    /**
     * 停止循环；可以在监听器回调中调用
     */
    public synchronized void stop() {
        running = false;
    }

    /**
     * 数据先放入缓冲区，由读写线程写出
     */
    public void write(byte[] data) {
        synchronized (writeBuffer) {
            writeBuffer.write(data, 0, data.length);
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                byte[] pending = null;
                synchronized (writeBuffer) {
                    if (writeBuffer.size() > 0) {
                        // Copying and resetting under the lock lets write() keep appending while
                        // the port write runs outside the lock.
                        pending = writeBuffer.toByteArray();
                        writeBuffer.reset();
                    }
                }
                if (pending != null) {
                    port.write(pending, writeTimeout);
                }
                int len = port.read(readBuffer, readTimeout);
                // After stop(), a read that returns is dropped instead of reaching the listener.
                if (!running) break;
                if (len > 0) {
                    byte[] data = new byte[len];
                    System.arraycopy(readBuffer, 0, data, 0, len);
                    listener.onData(data);
                } else {
                    listener.onIdle();
                }
            } catch (Exception e) {
                // Exceptions thrown after stop() are swallowed rather than reported.
                if (!running) break;
                listener.onError(e);
            }
        }
    }
}
