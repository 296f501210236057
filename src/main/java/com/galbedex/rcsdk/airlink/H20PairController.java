/*
 * Runs pairing with the radio controller by sending AT commands over the AIRLINK_RC link. start
 * sends AT^MATCH_KEY=1 and arms a 15-second PairStartTask, which sends AT^MATCH_KEY=0, switches to
 * H20P_WAIT_CONNECT and arms a 45-second PairWaitTimeoutTask. While the state is in progress,
 * onReceive splits incoming text into lines and handleReply looks for a ^DIPAN reply whose second
 * field is 1; that sets SUCCESS, cancels the wait timer and notifies the receiver. If the wait
 * timer fires first, it sets the state to NONE and reports failure, and the static accessors let
 * both tasks read and change the state and timers.
 */
package com.galbedex.rcsdk.airlink;

import android.text.TextUtils;

import com.galbedex.rcsdk.async.ListenerRegistry;
import com.galbedex.rcsdk.async.TimerScheduler;
import com.galbedex.rcsdk.connection2.LinkSession;
import com.galbedex.rcsdk.log.Logger;

import java.util.TimerTask;

public class H20PairController {
    public static final long PAIR_START_TIMEOUT_MS = 15000L;
    public static final long PAIR_WAIT_TIMEOUT_MS = 45000L;

    /**
     * Receives the pairing outcome through notifySuccess or fail.
     */
    public final DeviceLinkReceiver connection;
    /**
     * Read by onReceive and handleReply, and changed by both timer tasks through setState.
     */
    public PairState state = PairState.NONE;
    public TimerTask startTimer;
    public TimerTask waitTimer;

    public H20PairController(DeviceLinkReceiver connection) {
        this.connection = connection;
    }

    public static PairState setState(H20PairController controller, PairState state) {
        controller.state = state;
        return state;
    }

    public static void sendBytes(H20PairController controller, byte[] bytes) {
        controller.writeRaw(bytes);
    }

    public static TimerTask getWaitTimer(H20PairController controller) {
        return controller.waitTimer;
    }

    public static TimerTask setWaitTimer(H20PairController controller, TimerTask task) {
        controller.waitTimer = task;
        return task;
    }

    public static PairState getState(H20PairController controller) {
        return controller.state;
    }

    public static DeviceLinkReceiver getConnection(H20PairController controller) {
        return controller.connection;
    }

    /**
     * 发送 "AT^MATCH_KEY=1" 指令给图传模块，准备开始对频
     */
    public void start() {
        state = PairState.H20P_START;
        // The command is encoded with the platform default charset and sent only when there is an
        // active link; with no link it is dropped without any error.
        writeRaw("AT^MATCH_KEY=1\r\n".getBytes());
        // 超时结束
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }
        startTimer = new PairStartTask(this);
        TimerScheduler.getInstance().schedule(startTimer, PAIR_START_TIMEOUT_MS);
    }

    /**
     * 接受数据
     * @param linkType 连接类型
     * @param bytes 数据
     */
    public void onReceive(LinkType linkType, byte[] bytes, int len) {
        if (LinkType.AIRLINK_RC == linkType) {
            // Only the first len bytes are valid; they are decoded with the default charset and
            // split on CRLF.
            byte[] received = new byte[len];
            System.arraycopy(bytes, 0, received, 0, len);
            String text = new String(received);
            String[] splits = text.split("\r\n");
            // During pairing every line goes to handleReply, including empty ones, which
            // handleReply skips.
            if (state.inProgress) {
                for (String line : splits) {
                    handleReply(line);
                }
            } else {
                for (String line : splits) {
                    if (TextUtils.isEmpty(line) || "OK".equals(line)) {
                        continue;
                    }
                    // This marker line stops the scan of the rest of this chunk, and the method
                    // returns normally.
                    if (line.contains("beginning of system")) {
                        break;
                    }
                    // A line ending in NONE ends processing of the whole chunk.
                    if (line.endsWith("NONE")) {
                        return;
                    }
                    try {
                        // An exception from one line is printed, and the loop still goes on to the
                        // next line.
                        parseLine(line);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    public final void writeRaw(byte[] bytes) {
        LinkSession link = ListenerRegistry.INSTANCE.getActiveLink();
        if (link != null) {
            link.sendData(LinkType.AIRLINK_RC, bytes);
        }
    }

    public final void handleReply(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        boolean contains = value.contains("^DIPAN:");
        // Only H20P_WAIT_CONNECT has expectsDipan set, so a ^DIPAN reply during H20P_START is
        // ignored.
        if (state.expectsDipan && contains) {
            String payload = value.replace(" ", "");
            payload = payload.replace("^DIPAN:", "");
            payload = payload.replace("^dipan:", "");
            try {
                // After spaces and the prefix are stripped, "^DIPAN: 0, 1" becomes "0,1" and field
                // index 1 gives code 1; a missing field or a non-number ends up in the catch.
                int code = Integer.parseInt(payload.split(",")[1]);
                // 1:成功
                if (code == 1) {
                    // Any other code leaves the state and the wait timer untouched, so the timeout
                    // can still fire.
                    state = PairState.SUCCESS;
                    Logger.getDefault().debug("H20对频成功");
                    if (waitTimer != null) {
                        waitTimer.cancel();
                        waitTimer = null;
                    }
                    connection.notifySuccess();
                }
            } catch (Exception exception) {
                Logger.getDefault().debug("^DIPAN: 协议解析出错:" + exception);
            }
        }
    }

    public final void parseLine(String value) {
        // 非对频状态下收到的行不做处理
    }

    /**
     * inProgress sends received lines to handleReply; expectsDipan lets a ^DIPAN reply complete
     * pairing and lets the wait timeout report failure.
     */
    public enum PairState{
        NONE(false, false),
        SUCCESS(false, false),
        H20P_START(true, false),
        H20P_WAIT_CONNECT(true, true);

        public final boolean inProgress;
        public final boolean expectsDipan;

        PairState(boolean inProgress, boolean expectsDipan) {
            this.inProgress = inProgress;
            this.expectsDipan = expectsDipan;
        }
    }
}
