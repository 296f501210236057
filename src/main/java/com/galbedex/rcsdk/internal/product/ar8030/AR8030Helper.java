/*
 * Wraps a native link handle behind an asynchronous, callback-based API. start creates the handle
 * in the field address and a single-thread executor; every command method takes a snapshot of
 * address and fails at once with ErrorException while it is -1. Otherwise the command queues a
 * task on that executor, which calls the matching native method and posts the outcome through
 * TaskRunner. A null or false result from native code becomes DataAbortException. stop queues the
 * native stop and release behind any pending commands, so start must come before commands and stop
 * ends the sequence.
 */
package com.galbedex.rcsdk.internal.product.ar8030;

import com.galbedex.rcsdk.async.TaskRunner;
import com.galbedex.rcsdk.common.callback.CompletionCallback;
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.error.DataAbortException;
import com.galbedex.rcsdk.common.error.DisconnectException;
import com.galbedex.rcsdk.common.error.ErrorException;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AR8030Helper {
    /**
     * Native handle from nativeCreate; -1 means no session, and every command method checks for it
     * before queuing work. It is changed only inside synchronized start and stop.
     */
    private long address = -1;
    /**
     * Never reassigned in this class, so it stays 0. It is passed to nativeCreate and used as the
     * slot for remote calls; local calls pass -1 instead.
     */
    private int slot = 0;
    /**
     * One thread, so native calls run one at a time in the order they were submitted. It is null
     * whenever address is -1, because start and stop set the two fields together.
     */
    private ExecutorService execCmd;

    static {
        // Runs once when the class loads, before any native method can be called; if the library
        // cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("ar8030_helper");
    }

    /**
     * Results are handed to TaskRunner instead of running on the executor thread, so slow callback
     * code does not delay the next queued native command. A null callback is skipped silently.
     */
    private void callOnResult(final CompletionCallback callback, final SkyException exception) {
        if (callback != null) {
            TaskRunner.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(exception);
                }
            });
        }
    }

    /**
     * Same hand-off for a value result; t is passed through as is.
     */
    private <T> void callOnSuccess(final CompletionCallbackWith<T> callback, final T t) {
        if (callback != null) {
            TaskRunner.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(t);
                }
            });
        }
    }

    /**
     * Failure counterpart of callOnSuccess, again skipped when the callback is null.
     */
    private void callOnFailure(final CompletionCallbackWith<?> callback, final SkyException exception) {
        if (callback != null) {
            TaskRunner.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(exception);
                }
            });
        }
    }

    /**
     * Init AR8030 Global Variables
     *
     */
    public synchronized static void initGlobalVar() {
        // Static and synchronized, so it locks on the class object; the boolean returned by the
        // native call is discarded.
        nativeInitGlobalVar();
    }

    /**
     * Release AR8030 Global Variables
     *
     */
    public synchronized static void releaseGlobalVar() {
        // Same class lock as initGlobalVar, so the two never run at the same time; the native
        // result is discarded here too.
        nativeReleaseGlobalVar();
    }

    /**
     * Set AR8030 Log Save Path
     *
     */
    public static void setLogSave(String path){
        // Not synchronized, and the native boolean result is discarded, so the caller cannot tell
        // whether the path was accepted.
        nativeSetLogSave(path);
    }

    /**
     * Every instance native takes the handle from nativeCreate. The int slot arguments receive -1
     * for a local call or the slot field for a remote one.
     */
    private native long nativeCreate(boolean groundStation, int slot);
    private native void nativeRelease(long address);
    private native boolean nativeStart(long address);
    private native void nativeStop(long address);
    private native boolean nativeStartPair(long address);
    private native boolean nativeStopPair(long address);
    private native AR80301V1Info nativeGet1V1Info(long address);
    private native AR8030ChanInfo nativeGetChanInfo(long address);
    private native AR8030Status nativeGetStatus(long address);
    private native boolean nativeSetChanMode(long address, int autoMode, int slot);
    private native boolean nativeSetChan(long address, int updown, int index, int slot);
    private native AR8030SysInfo nativeGetSysInfo(long address, int slot);
    private native boolean nativeOTAUpgrade(long address, String path, AR8030OTAUpgradeListener listener, int slot);
    private native AR8030Quality[] nativeGetUserQuality(long address);
    private native AR8030Quality[] nativeGetPeerQuality(long address);
    private native boolean nativeSetSysReboot(long address, int slot);
    private native boolean nativeSetFrameChange(long address, int change, int slot);
    private native boolean nativeSetUartBaudRate(long address, int uart, long baudrate, int slot);
    private native long nativeGetUartBaudRate(long address, int uart, int slot);

    private static native boolean nativeInitGlobalVar();
    private static native boolean nativeReleaseGlobalVar();
    private static native boolean nativeSetLogSave(String path);

    /**
     * Start AR8030
     *
     * @param callback connect result : null - success, exception - failed
     */
    public synchronized void start(CompletionCallback callback) {
        // A handle and executor left by an earlier start are released first.
        stop();
        // The first argument is always true here, and the handle is stored before the executor
        // exists; both are set while the lock is held.
        this.address = nativeCreate(true, slot);
        // A fresh executor is made for each start; the one from a previous session is shut down by
        // the task that stop queued on it.
        execCmd = Executors.newSingleThreadExecutor();
        // Captured so the queued task uses this session's handle even if stop or start later
        // changes the field.
        final long addr = address;
        execCmd.execute(new Runnable() {
            @Override
            public void run() {
                // nativeStart runs on the executor, so start returns at once and the outcome
                // arrives only through the callback: null on success, DisconnectException on
                // failure.
                if(nativeStart(addr)){
                    Logger.getDefault().debug("AR8030 connected");
                    callOnResult(callback, null);
                }else {
                    Logger.getDefault().debug("AR8030 connect fail");
                    callOnResult(callback, new DisconnectException());
                }
            }
        });
    }

    /**
     * Stop AR8030
     *
     */
    public synchronized void stop() {
        // Local copy, because the field is reset to -1 below before the queued task runs.
        final long address = this.address;
        if(address == -1){
            return;
        }
        // The executor reference is captured for the same reason: the field is nulled before the
        // task can shut the executor down.
        final ExecutorService service = execCmd;
        if (execCmd != null) {
            // Queued behind any commands already submitted, so they run with a valid handle before
            // it is stopped and released. shutdown from inside the task lets the executor finish
            // after this last task.
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    nativeStop(address);
                    nativeRelease(address);
                    service.shutdown();
                }
            });
        }
        // Cleared at once, so a call made right after stop fails fast with ErrorException even
        // while the native stop is still pending.
        this.address = -1;
        this.execCmd = null;
    }

    /**
     * Get 1v1 Info
     *
     * @param callback get 1v1 info result : AR8030 1v1 info
     */
    public synchronized void get1V1Info(final CompletionCallbackWith<AR80301V1Info> callback) {
        // With no callback the query is not run at all, unlike getSysInfo and the quality and
        // baud-rate getters, which still run their native call and drop the result.
        if (callback == null) {
            return;
        }

        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // The elapsed wall-clock time of the native call is logged in milliseconds;
                    // for example, start 1000 and end 1042 logs "Get1V1Info : 42ms".
                    long start = System.currentTimeMillis();
                    final AR80301V1Info info = nativeGet1V1Info(addr);
                    long end = System.currentTimeMillis();
                    Logger.getDefault().debug("Get1V1Info : " + (end - start) + "ms");
                    // A null result from native code is the only failure signal and is reported as
                    // DataAbortException.
                    if (info != null) {
                        callOnSuccess(callback, info);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }
    /**
     * Get Channle Info
     *
     * @param callback get channle info result : AR8030 channel info
     */
    public synchronized void getChanInfo(final CompletionCallbackWith<AR8030ChanInfo> callback) {
        // Same shape as get1V1Info: no native call runs without a callback.
        if (callback == null) {
            return;
        }

        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    final AR8030ChanInfo info = nativeGetChanInfo(addr);
                    long end = System.currentTimeMillis();
                    Logger.getDefault().debug("GetChanInfo : " + (end - start) + "ms");
                    // A null channel info counts as failure; a non-null object is passed on
                    // without checking its arrays.
                    if (info != null) {
                        callOnSuccess(callback, info);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Get AR8030 Status
     *
     * @param callback get AR8030 status result : AR8030 status
     */
    public synchronized void getStatus(final CompletionCallbackWith<AR8030Status> callback) {
        // Same null-callback early return as the other timed getters.
        if (callback == null) {
            return;
        }

        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    final AR8030Status status = nativeGetStatus(addr);
                    long end = System.currentTimeMillis();
                    Logger.getDefault().debug("GetStatus : " + (end - start) + "ms");
                    // A null status becomes DataAbortException; anything else goes to onSuccess.
                    if (status != null) {
                        callOnSuccess(callback, status);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Set Channle Mode
     *
     * @param isRemote true - remote , false - local
     * @param autoMode channel auto mode
     * @param callback set result : null - success, exception - failed
     */
    public synchronized void setChanMode(final boolean isRemote, final int autoMode, final CompletionCallback callback) {
        // A null callback is not rejected here; the native call still runs and callOnResult
        // discards the outcome.
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // The slot is read when the task runs: isRemote true sends the slot field (0
                    // here), and false sends -1.
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    // Success depends only on the native boolean; false becomes
                    // DataAbortException.
                    boolean result = nativeSetChanMode(addr, autoMode, slot);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }
    /**
     * Set Channel
     *
     * @param isRemote true - remote , false - local
     * @param updown uplink freq or downlink freq
     * @param index channel index
     * @param callback set result : null - success, exception - failed
     */
    public synchronized void setChan(final boolean isRemote, final int updown, final int index, final CompletionCallback callback) {
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // Same local and remote slot choice as setChanMode; updown and index are
                    // passed to native code unchecked.
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    boolean result = nativeSetChan(addr, updown, index, slot);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Start Pair
     *
     * @param callback set result : null - success, exception - failed
     */
    public synchronized void startPair(final CompletionCallback callback) {
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // Takes no slot, so pairing is never aimed at a remote side from here.
                    boolean result = nativeStartPair(addr);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Stop Pair
     *
     * @param callback set result : null - success, exception - failed
     */
    public synchronized void stopPair(final CompletionCallback callback) {
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // Like startPair, a false return is reported as DataAbortException.
                    boolean result = nativeStopPair(addr);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Start OTA Upgrade
     *
     * @param isRemote true - remote , false - local
     * @param path File Path
     * @param callback set result : null - success, exception - failed
     * @param listener OTA Upgrade Result Listener
     */
    public synchronized void startOTAUpgrade(final boolean isRemote, final String path, final CompletionCallback callback, final AR8030OTAUpgradeListener listener) {
        // The listener goes straight to native code; this method neither calls it nor checks it
        // for null.
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    // This blocks the single executor thread until native code returns, so every
                    // command queued after it waits. The callback reports only this boolean, while
                    // progress goes through the listener.
                    boolean result = nativeOTAUpgrade(addr, path, listener, slot);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Get AR8030 System Info
     *
     * @param isRemote true - remote, false - local
     * @param callback get AR8030 system info result : AR8030 system info
     */
    public synchronized void getSysInfo(final boolean isRemote, final CompletionCallbackWith<AR8030SysInfo> callback) {
        // With a null callback the native query still runs; callOnSuccess and callOnFailure both
        // skip a null callback.
        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    // The slot is chosen as in the setters, so a remote query uses the slot field
                    // and a local one uses -1.
                    AR8030SysInfo info = nativeGetSysInfo(addr, slot);
                    if (info != null) {
                        callOnSuccess(callback, info);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }
    /**
     * get AR8030 User Quality
     *
     * @param callback when success : AR8030Quality array
     */
    public synchronized void getUserQuality(final CompletionCallbackWith<AR8030Quality[]> callback) {
        // Has no slot argument; it always queries through the handle alone.
        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // A null array is a failure; an empty non-null array is still passed to
                    // onSuccess.
                    AR8030Quality[] info = nativeGetUserQuality(addr);
                    if (info != null) {
                        callOnSuccess(callback, info);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * get AR8030 Peer Quality
     *
     * @param callback when success : AR8030Quality array
     */
    public synchronized void getPeerQuality(final CompletionCallbackWith<AR8030Quality[]> callback) {
        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    // Same rule as getUserQuality: only null counts as failure.
                    AR8030Quality[] info = nativeGetPeerQuality(addr);
                    if (info != null) {
                        callOnSuccess(callback, info);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * reboot AR8030
     *
     * @param isRemote true - remote, false - local
     * @param callback reboot result : null - success, exception - failed
     */
    public synchronized void reboot(final boolean isRemote, final CompletionCallback callback) {
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    // Reports success or failure of the native call only; the handle stays open,
                    // so stop is still needed to release it.
                    boolean result = nativeSetSysReboot(addr, slot);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Set AR8030 Frame Change
     *
     * @param isRemote true - remote, false - local
     * @param isChange true - change, false - not change
     * @param callback set result : null - success, exception - failed
     */
    public synchronized void setFrameChange(final boolean isRemote, final boolean isChange, final CompletionCallback callback) {
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }

                    // The boolean is mapped to an int for native code: true gives 1 and false
                    // gives 0.
                    int change = 0;
                    if(isChange){
                        change = 1;
                    }

                    boolean result = nativeSetFrameChange(addr, change, slot);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Set UART Baudrate
     *
     * @param isRemote true - remote, false - local
     * @param uartId uart id
     * @param baudrate uart baudrate
     * @param callback set result : null - success, exception - failed
     */
    public synchronized void setUartBaudRate(final boolean isRemote, final int uartId, final long baudrate,final CompletionCallback callback) {
        final long addr = address;
        if (addr == -1){
            callOnResult(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    // The baud rate is passed to native code as is; no range check happens here.
                    boolean result = nativeSetUartBaudRate(addr, uartId, baudrate, slot);
                    if (result) {
                        callOnResult(callback, null);
                    }else {
                        callOnResult(callback, new DataAbortException());
                    }
                }
            });
        }
    }

    /**
     * Get UART Baudrate
     *
     * @param isRemote true - remote, false - local
     * @param uartId uart id
     * @param callback get result : uart baudrate
     */
    public synchronized void getUartBaudRate(final boolean isRemote, final int uartId, final CompletionCallbackWith<Long> callback) {
        final long addr = address;
        if (addr == -1){
            callOnFailure(callback, new ErrorException());
            return;
        }

        if (execCmd != null) {
            execCmd.execute(new Runnable() {
                @Override
                public void run() {
                    int slot = -1;
                    if(isRemote){
                        slot = AR8030Helper.this.slot;
                    }
                    // There is no separate error flag, so the returned value carries both the rate
                    // and the failure signal.
                    long rate = nativeGetUartBaudRate(addr, uartId, slot);
                    // Only a positive value is success; 0 or any negative value becomes
                    // DataAbortException. For example, 115200 is boxed into a Long for onSuccess,
                    // while 0 fails.
                    if (rate > 0) {
                        callOnSuccess(callback, rate);
                    }else {
                        callOnFailure(callback, new DataAbortException());
                    }
                }
            });
        }
    }
}
