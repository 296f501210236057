/*
 * Fires 45 seconds after PairStartTask ran. If the controller is still waiting for a ^DIPAN reply,
 * it resets the state to NONE and reports failure to the receiver with a SkyException.
 */
package com.galbedex.rcsdk.airlink;

import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.log.Logger;

import java.util.TimerTask;

public class PairWaitTimeoutTask extends TimerTask {
    public final PairStartTask startTask;

    public PairWaitTimeoutTask(PairStartTask startTask) {
        this.startTask = startTask;
    }

    @Override
    public void run() {
        boolean expectsDipan = H20PairController.getState(startTask.controller).expectsDipan;
        // After success the state is SUCCESS, whose expectsDipan is false, so a timeout that fires
        // late does nothing.
        if (expectsDipan) {
            Logger.getDefault().debug("H20对频超时");
            H20PairController.setState(startTask.controller, H20PairController.PairState.NONE);
            H20PairController.getConnection(startTask.controller).fail(new SkyException(0, "ERROR"));
        }
    }
}
