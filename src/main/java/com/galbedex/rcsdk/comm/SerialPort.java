/*
 * Opens a serial device through a native open call that takes the line settings and returns a file
 * descriptor, then wraps that descriptor in an input stream and an output stream. If the device
 * file is not both readable and writable, the constructor first runs the su binary, whose path is
 * shared by all instances, and feeds it a chmod 666 command; it fails with SecurityException if
 * access still isn't granted. Builder gathers the settings with defaults of 8 data bits, parity 0,
 * 1 stop bit, flags 0, read timeout 0 and write timeout -1, and build runs the private
 * constructor. Callers then read and write through the two streams and call the native close when
 * done.
 */
package com.galbedex.rcsdk.comm;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static final String TAG = "SerialPort";
    public static final String DEFAULT_SU_PATH = "/system/bin/su";
    /**
     * Shared by every SerialPort opened afterwards, and read only when the device lacks read or
     * write permission.
     */
    private static String sSuPath = DEFAULT_SU_PATH;

    public static void setSuPath(String suPath) {
        // A null path is ignored, so the previous path stays in use.
        if (suPath == null) return;
        sSuPath = suPath;
    }

    public static String getSuPath() {
        return sSuPath;
    }

    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;
    private final FileDescriptor mFd;

    static {
        // Runs once when the class loads, so the native open and close are bound before any
        // constructor can call them.
        System.loadLibrary("sky_serialport");
    }

    /**
     * A null result is turned into an IOException by the constructor.
     */
    private native FileDescriptor open(String path, int baudRate, int dataBits, int parity, int stopBits, int readTimeout, int writeTimeout, int flags);

    public native void close();

    private SerialPort(File device, int baudRate, int dataBits, int parity, int stopBits, int readTimeout, int writeTimeout, int flags) throws SecurityException, IOException {
        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process su;
                // Starts the su binary as a shell that takes its commands from standard input.
                su = Runtime.getRuntime().exec(sSuPath);
                // Single quotes keep a path with spaces or shell characters as one argument, and
                // the trailing exit ends the shell so waitFor can return.
                String cmd = "chmod 666 " + shellQuote(device.getAbsolutePath()) + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                // Both a zero exit status and a device that is now readable and writable are
                // needed; if either is missing, the constructor throws.
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Every failure in this block is logged and rethrown as a bare SecurityException
                // without its cause. That includes the SecurityException thrown just above, an
                // IOException from exec, and an interrupted wait.
                throw new SecurityException();
            }
        }

        mFd = open(device.getAbsolutePath(), baudRate, dataBits, parity, stopBits, readTimeout, writeTimeout, flags);
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        // Both streams wrap the same descriptor, so reads and writes go to the one open device.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted text, adds an escaped quote and reopens it; for
        // example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // Getters
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * The fields are public and mutable, and each setter returns this so calls can be chained.
     */
    public static final class Builder {
        public File file;
        public int baudRate;
        public int dataBits = 8;
        public int parity = 0;
        public int stopBits = 1;
        public int flags = 0;
        public int readTimeout = 0;
        public int writeTimeout = -1;

        public Builder(File file, int baudRate) {
            this.file = file;
            this.baudRate = baudRate;
        }

        public Builder(String file, int baudRate) {
            this(new File(file), baudRate);
        }

        public Builder setDataBits(int dataBits) {
            this.dataBits = dataBits;
            return this;
        }

        public Builder setParity(int parity) {
            this.parity = parity;
            return this;
        }

        public Builder setStopBits(int stopBits) {
            this.stopBits = stopBits;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setReadTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }

        public Builder setWriteTimeout(int timeout) {
            this.writeTimeout = timeout;
            return this;
        }

        /**
         * Each call opens a new port from the current field values and can throw the constructor's
         * SecurityException or IOException.
         */
        public SerialPort build() throws SecurityException, IOException {
            return new SerialPort(this.file, this.baudRate, this.dataBits, this.parity, this.stopBits, this.readTimeout, this.writeTimeout, this.flags);
        }
    }


    public static Builder newBuilder(File file, int baudRate) {
        return new Builder(file, baudRate);
    }

    public static Builder newBuilder(String file, int baudRate) {
        return new Builder(file, baudRate);
    }
}
