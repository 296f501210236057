/*
 * Checks two layers of RC button handling. The first test connects a C12 over UDP to a payloads.py
 * peer and gives ButtonHelper the default button config for an H30 and then for an H20. It feeds
 * the helper channel frames and expects the peer to log a gimbal yaw frame and then a picture
 * request, with the listener reporting both actions as successful. The second test calls a
 * GimbalButtonHandler directly with old and new channel values and records the yaw and pitch
 * speeds it computes.
 */
package com.galbedex.rcsdk.payload

import android.os.Looper
import com.galbedex.rcsdk.PayloadManager
import com.galbedex.rcsdk.RCSDKManager
import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.StandIn
import com.galbedex.rcsdk.waitUntil
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.ButtonHandlerListener
import com.galbedex.rcsdk.common.button.ButtonHelper
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.payload.C12
import com.galbedex.rcsdk.common.payload.PayloadType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ButtonTest {
    @After
    fun tearDown() = PayloadManager.disconnectAllPayload()

    /**
     * The model is set before initSDK and createDefaultConfig run, and the test expects the config
     * to depend on it: under the H30 config channel 12 at 1800 turns the gimbal, while under the
     * H20 config channel 6 takes a picture.
     */
    private fun defaultConfig(model: String) = ShadowBuild.setModel(model).let {
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() {}
            override fun onRcConnectFail(e: SkyException?) {}
            override fun onRcDisconnect() {}
        })
        ButtonHelper.createDefaultConfig()
    }

    /** A channel frame as the RC reports it: every channel at its centre but the given ones. */
    private fun channels(vararg set: Pair<Int, Int>) = IntArray(16) { 1500 }.apply { set.forEach { this[it.first] = it.second } }

    @Test
    fun defaultConfigsTurnTheGimbalAndTakeAPicture() = StandIn("payloads.py", "gimbal-udp", "17022", "C12").use { s ->
        val c12: C12 = connected(PayloadManager.getUDPPayload(PayloadType.C12, 17021, "127.0.0.1", 17022))
        val results = CopyOnWriteArrayList<String>()
        val helper = ButtonHelper()
        helper.addListener(object : ButtonHandlerListener {
            override fun onButtonActionResult(buttonAction: ButtonAction, success: Boolean) { results.add("$buttonAction $success") }
        })
        helper.setConfig(defaultConfig("H30"), c12)
        helper.start()
        helper.receiveButtonData(channels(12 to 1800))
        s.await("#TPUG2wGSY1464 cs ok")
        helper.setConfig(defaultConfig("H20"), c12)
        // Channel 6 goes from 1000 to 2000 while channel 12 is back at its centre of 1500, and
        // that change is expected to produce the picture request.
        helper.receiveButtonData(channels(6 to 1000))
        Thread.sleep(100)
        helper.receiveButtonData(channels(6 to 2000))
        s.await("#TPUD2wCAP013E cs ok")
        // Robolectric runs tasks posted to the main looper only when that looper is idled, so each
        // check idles it before looking for the picture result.
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); "CAMERA_TAKE_PICTURE true" in results }
        helper.stop()
        // distinct() lets the helper report an action more than once while the order of first
        // results is still checked.
        assertEquals(listOf("GIMBAL_YAW true", "CAMERA_TAKE_PICTURE true"), results.distinct())
    }

    @Test
    fun stickSpeedFollowsModeGearScaleAndMinimum() {
        val speeds = mutableListOf<String>()
        val handler = object : GimbalButtonHandler() {
            override fun onControlYaw(speed: Float) { speeds.add("yaw $speed") }
            override fun onControlPitch(speed: Float) { speeds.add("pitch $speed") }
            override fun onAkeyTop() {}
            override fun onAkeyMid() {}
            override fun onAkeyDown() {}
        }
        // Only the action and the old and new values vary; the channel frame is all zeros and the
        // callback does nothing.
        val move = { action: ButtonAction, old: Int, new: Int -> handler.onHandleButton(action, old, new, IntArray(16), CompletionCallback { }) }
        // One step off centre produces no call: seven moves yield six speeds.
        move(ButtonAction.GIMBAL_YAW, 1500, 1501)
        // In the default mode both 200 below centre and 400 above centre on the reversed pitch
        // give a magnitude of 2.
        move(ButtonAction.GIMBAL_YAW, 1500, 1300)
        move(ButtonAction.GIMBAL_PITCH_REVERSE, 1500, 1900)
        // In the accelerate mode with 200, travel of 450 gives 12 and half that travel gives 6.35.
        // A 10-step move still gives at least 0.5.
        handler.setSpeedMode(GimbalMoveMode.ACCELERATE_SPEED, 200f)
        move(ButtonAction.GIMBAL_PITCH, 1500, 1950)
        move(ButtonAction.GIMBAL_PITCH, 1500, 1725)
        move(ButtonAction.GIMBAL_YAW, 1500, 1490)
        // With the scale at 0.5, a move to 250 below centre is expected to give -6.35.
        handler.speedScale = 0.5f
        move(ButtonAction.GIMBAL_YAW_LOCK, 1700, 1250)
        assertEquals(listOf("yaw -2.0", "pitch -2.0", "pitch 12.0", "pitch 6.35", "yaw -0.5", "yaw -6.35"), speeds)
    }
}
