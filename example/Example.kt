import com.galbedex.rcsdk.RCSDKManager
import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.error.SkyException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/**
 * Plays an app under Robolectric: picks the model from -Dmodel, starts the SDK, connects to the RC,
 * prints each SDKManagerCallBack call and disconnects.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        ShadowBuild.setModel(System.getProperty("model", "H12"))
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() = println("onRcConnected")
            override fun onRcConnectFail(e: SkyException?) = println("onRcConnectFail ${e?.message}")
            override fun onRcDisconnect() = println("onRcDisconnect")
        })
        println("device type ${RCSDKManager.getDeviceType()}")
        RCSDKManager.setConfig(SDKConfig())
        RCSDKManager.connectToRC()
        Thread.sleep(System.getProperty("seconds", "3").toLong() * 1000)
        RCSDKManager.disconnectRC()
        Thread.sleep(500)
    }
}
