/*
 * Opens the first USB serial device the prober finds, sets up its first port from string
 * arguments, and streams data through a SerialIoManager until disconnect. When permission is
 * missing, connect asks the system for it and still reports failure, so the caller must call
 * connect again once the permission broadcast has arrived. The static pendingPermissions set,
 * keyed by a per-device action string, blocks a second request while one is still open; both the
 * receiver and disconnect remove the key. Read data goes to callOnReadData, and five consecutive
 * I/O errors close the link.
 */
package com.galbedex.rcsdk.link;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.galbedex.rcsdk.comm.usbserial.driver.UsbSerialDriver;
import com.galbedex.rcsdk.comm.usbserial.driver.UsbSerialPort;
import com.galbedex.rcsdk.comm.usbserial.driver.UsbSerialProber;
import com.galbedex.rcsdk.common.error.ErrorException;
import com.galbedex.rcsdk.common.error.NoPermissionException;
import com.galbedex.rcsdk.common.error.NotFoundException;
import com.galbedex.rcsdk.common.error.SDKNotInitException;
import com.galbedex.rcsdk.log.Logger;
import com.galbedex.rcsdk.util.SerialIoManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsbSerialConnection extends AbstractComm {

    /**
     * Shared by all instances and holds actions of the form ACTION_USB_PERMISSION + "." + deviceId
     * whose permission dialog has not yet answered. It is a synchronized set because the receiver
     * and connect/disconnect touch it without a common lock.
     */
    public static final Set<String> pendingPermissions = Collections.synchronizedSet(new HashSet<String>());
    public Context context;
    public String portName;
    /**
     * Serial settings parsed by connect. If their argument is missing or not a number, dataBits,
     * stopBits and parity fall back to 8, 1 and 0.
     */
    public int baudRate, dataBits, stopBits, parity;

    public UsbSerialDriver driver;
    public UsbSerialPort serialPort;
    public boolean connected = false;
    public SerialIoManager ioManager;

    public static final String ACTION_USB_PERMISSION = "com.galbedex.rcsdk.USB_PERMISSION";

    /**
     * Counts I/O errors since the last data or idle callback, and is reset on connect, data and
     * idle.
     */
    public int failureCount = 0;
    public static final int MAX_CONSECUTIVE_FAILURES = 5;

    /**
     * Handles the answer to one permission request. It only logs the result and does not resume
     * connecting. It unregisters itself after every broadcast, because connect registers it again
     * for each request.
     */
    public final BroadcastReceiver permissionReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The prefix test accepts any device's action, because each request appends its own
            // device id.
            if (action != null && action.startsWith(ACTION_USB_PERMISSION)) {
                //不管最终结果如何，都将该action从挂起列表中移除
                pendingPermissions.remove(action);

                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //权限获取成功
                        if (device != null) {
                            Logger.getDefault().debug(device.getDeviceName() + "已获取USB权限");
                        }
                    }else{
                       if(device != null){
                           Logger.getDefault().error("USB权限已被拒绝，Permission denied for device" + device.getDeviceName());
                       }
                    }
                }
            }
            if (context != null) {
                context.unregisterReceiver(this);
            }
        }
    };

    public UsbSerialConnection(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * args holds port name, baud rate, data bits, stop bits and parity, in that order. Only the
     * first two are required, and a baud rate that is not a number throws NumberFormatException
     * out of this method. Each early return reports its cause through callOnConnectFail.
     */
    @Override
    public synchronized void connect(String[] args) {
        portName = args[0];
        baudRate = Integer.parseInt(args[1]);
        try{dataBits = Integer.parseInt(args[2]);}catch(Exception e){dataBits = 8;}
        try{stopBits = Integer.parseInt(args[3]);}catch(Exception e){stopBits = 1;}
        try{parity = Integer.parseInt(args[4]);}catch(Exception e){parity = 0;}
        if(context == null){
            callOnConnectFail(new SDKNotInitException());
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            callOnConnectFail(new NotFoundException());
            return;
        }
        // Only the first detected driver is used, so with several adapters attached the prober's
        // order decides which one.
        driver = drivers.get(0);
        if (!usbManager.hasPermission(driver.getDevice())) {
            // The action is unique per device, so the pending check works per device. For example,
            // device id 1002 gives ACTION_USB_PERMISSION + ".1002".
            String permissionAction = ACTION_USB_PERMISSION + "." + driver.getDevice().getDeviceId();
            // A request for this device is still open, so no second dialog is raised and the
            // caller gets NoPermissionException again.
            if(pendingPermissions.contains(permissionAction)){
                callOnConnectFail(new NoPermissionException());
                return;
            }

            IntentFilter filter = new IntentFilter(permissionAction);
            Intent intent = new Intent(permissionAction);
            PendingIntent permissionIntent;
            // From Android M on, the PendingIntent is marked FLAG_IMMUTABLE, because newer
            // platform levels reject one that has no mutability flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }else{
                permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }
            // The receiver is registered before the request is made, so the answer cannot arrive
            // before anyone is listening.
            context.registerReceiver(permissionReceiver, filter);
            usbManager.requestPermission(driver.getDevice(), permissionIntent);

            pendingPermissions.add(permissionAction);
            // Failure is reported even after the request. Success needs a later connect, made once
            // permission has been granted.
            callOnConnectFail(new NoPermissionException());
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        // openDevice returns null when the device cannot be opened, and this is reported as
        // missing permission.
        if (connection == null) {
            callOnConnectFail(new NoPermissionException());
            return;
        }
        try {
            UsbSerialPort port = driver.getPorts().get(0);
            port.open(connection);
            Logger.getDefault().debug("USB串口波特率:" + baudRate + ",数据位:" + dataBits + ",停止位:" + stopBits + ",校验:" + parity);
            port.setParameters(baudRate, dataBits, stopBits, parity);
            serialPort = port;

            ioManager = new SerialIoManager(port, new SerialIoManager.SerialIoListener() {
                @Override
                public void onData(byte[] data) {
                    // Any received data ends an error streak.
                    failureCount = 0;
                    callOnReadData(null, data);
                }

                @Override
                public void onError(Exception e) {
                    // Only consecutive errors count: after MAX_CONSECUTIVE_FAILURES (5) in a row
                    // with no data or idle callback between them, disconnect tears the link down
                    // and also stops this ioManager.
                    failureCount++;
                    if(failureCount >= MAX_CONSECUTIVE_FAILURES){
                        disconnect();
                    }
                }

                @Override
                public void onIdle() {
                    failureCount = 0;
                }
            });
            ioManager.setReadTimeout(10);
            ioManager.setWriteTimeout(10);
            ioManager.start();
            // connected becomes true only after the I/O manager has started.
            connected = true;
            failureCount = 0;
            callOnConnectSuccess();
        } catch (Exception e) {
            // The port, once opened, is closed again with its device connection: disconnect closes
            // only serialPort, which is not set when the parameters failed.
            try {
                // Any failure while closing is ignored, so the original exception is the one
                // reported.
                driver.getPorts().get(0).close();
            } catch (Exception ignored) {
            }
            callOnConnectFail(new ErrorException(e));
        }

    }

    /**
     * Every field is null-checked, so this also runs after a failed connect or a second time, and
     * it always ends with callOnDisconnect. The I/O manager is stopped before the port is closed.
     */
    @Override
    public synchronized void disconnect() {
        if (ioManager != null) ioManager.stop();
        ioManager = null;
        // Read before driver is cleared, because the pending entry below needs it. A connect that
        // found no device leaves driver null.
        int deviceId = driver != null ? driver.getDevice().getDeviceId() : -1;
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        serialPort = null;
        connected = false;
        driver = null;
        // Clearing the entry lets the next connect raise a fresh permission request. Removing an
        // absent key has no effect.
        pendingPermissions.remove(ACTION_USB_PERMISSION + "." + deviceId);
        callOnDisconnect();
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public void sendData(String[] args, byte[] buffer) {
        // Data sent before connect or after disconnect is dropped, because ioManager is null then.
        if(ioManager != null) ioManager.write(buffer);
    }

}
