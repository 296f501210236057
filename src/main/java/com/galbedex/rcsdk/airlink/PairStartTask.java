/*
 * Runs when the 15-second start timeout of H20PairController expires. It moves the controller to
 * H20P_WAIT_CONNECT, sends AT^MATCH_KEY=0 and replaces any pending wait timer with a
 * PairWaitTimeoutTask due after 45 seconds.
 */
package com.galbedex.rcsdk.airlink;

import com.galbedex.rcsdk.async.TimerScheduler;

import java.util.TimerTask;

public class PairStartTask extends TimerTask {
    public final H20PairController controller;

    public PairStartTask(H20PairController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        H20PairController.setState(controller, H20PairController.PairState.H20P_WAIT_CONNECT);
        H20PairController.sendBytes(controller, "AT^MATCH_KEY=0\r\n".getBytes());
        if (H20PairController.getWaitTimer(controller) != null) {
            H20PairController.getWaitTimer(controller).cancel();
            H20PairController.setWaitTimer(controller, null);
        }
        // The timeout task reaches the controller through this start task.
        TimerTask task = new PairWaitTimeoutTask(this);
        H20PairController.setWaitTimer(controller, task);
        TimerScheduler.getInstance().schedule(task, H20PairController.PAIR_WAIT_TIMEOUT_MS);
    }
}
