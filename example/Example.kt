import com.galbedex.rcsdk.RCSDKManager
import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.common.SDKConfig
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.InternalKey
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
        val model = System.getProperty("model", "H12")
        ShadowBuild.setModel(if (model == "H16") "song" else model)
        // Robolectric can't open H16's LocalSocket RC link: H16 runs its air-link side only.
        InternalKey.onlyAirLink = model == "H16"
        RCSDKManager.initSDK(RuntimeEnvironment.getApplication(), object : SDKManagerCallBack {
            override fun onRcConnected() = println("onRcConnected")
            override fun onRcConnectFail(e: SkyException?) = println("onRcConnectFail ${e?.message}")
            override fun onRcDisconnect() = println("onRcDisconnect")
        })
        println("device type ${RCSDKManager.getDeviceType()}")
        // The stand-in's peers in its network namespace (stubs/netns.py), in place of the fixed device addresses.
        RCSDKManager.setConfig(SDKConfig().apply {
            h12ProAirLinkSkyIP = "10.88.0.10"
            h12ProAirLinkRCIP = "10.88.0.11"
            h20AirLinkRCIP = "10.88.0.66"
            h20AirLinkSkyIP = "10.88.0.101"
            h30AirLinkRCIP = "10.88.0.66"
            h30AirLinkSkyIP = "10.88.0.10"
            h30AirLinkSkyMCUIP = "10.88.0.101"
        })
        RCSDKManager.connectToRC()
        Thread.sleep(System.getProperty("seconds", "3").toLong() * 1000)
        RCSDKManager.disconnectRC()
        Thread.sleep(500)
    }
}
