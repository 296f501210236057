package com.galbedex.rcsdk.async

import android.text.TextUtils
import com.galbedex.rcsdk.common.SDKConfig

object RcConstants {
    /**
     * Read on every resolve call, so replacing it changes the addresses returned afterwards; null
     * means every resolve call returns its default.
     */
    var sdkConfig: SDKConfig? = null

    const val uart1Path: String = "/dev/ttyHS1"
    const val uart1Baud: Int = 921600

    const val uart0Path: String = "/dev/ttyHS0"
    const val uart0Baud: Int = 115200

    const val uart1PathAlt: String = "/dev/ttyHS1"
    const val uart1BaudAlt: Int = 921600

    const val udpPortA: Int = 14550
    const val ipHostA: String = "192.168.144.10"
    const val udpPortB: Int = 14550
    const val udpPortC: Int = 12580
    const val ipHostB: String = "192.168.144.11"
    const val udpPortD: Int = 12580
    const val ipHostC: String = "192.168.144.10"
    const val udpPortE: Int = 12580

    const val uartAppName: String = "uart3app"
    const val uartEndpointName: String = "uart3endpoint"
    const val uart0AppName: String = "uart0app"
    const val loopbackHost: String = "127.0.0.1"
    const val udpPortF: Int = 14551
    const val udpPortG: Int = 14552
    const val udpPortH: Int = 13551
    const val udpPortI: Int = 13552

    const val protoIdA: Int = 105
    const val protoIdB: Int = 135

    const val uartMsm1Path: String = "/dev/ttyMSM1"
    const val uartMsm1Baud: Int = 57600
    const val uartMsm2Path: String = "/dev/ttyMSM2"
    const val uartMsm2Baud: Int = 115200

    const val h30RcIpDefault = "192.168.144.66"
    const val h30SkyIpDefault = "192.168.144.10"

    const val tcpPortA: Int = 5051
    const val mcuIpDefault = "192.168.144.101"
    const val tcpPortB: Int = 1901

    const val aesKeyText: String = "8888888888888888"
    const val passwordA: String = "admin123"
    const val passwordB: String = "admin123"

    const val mcuIpAlt: String = "192.168.144.101"
    const val udpPortJ: Int = 14550
    const val udpPortK: Int = 14551
    const val protoIdC: Int = 96
    const val protoIdD: Int = 130
    const val msm1PathAlt: String = "/dev/ttyMSM1"
    const val msm1BaudAlt: Int = 115200
    const val ipHostD: String = "192.168.144.66"
    const val tcpPortC: Int = 5051
    const val ipHostE: String = "192.168.144.101"
    const val tcpPortD: Int = 5051
    const val msm2PathAlt: String = "/dev/ttyMSM2"
    const val msm2BaudAlt: Int = 115200
    const val ipHostF: String = "192.168.144.101"
    const val udpPortL: Int = 14551
    const val udpPortM: Int = 14550
    const val udpPortN: Int = 14551
    const val udpPortO: Int = 14550

    const val vendorPrefix: String = "fengyingdianzi:"
    /**
     * Encoded once, when the object is first initialized.
     */
    val vendorPrefixBytes: ByteArray = vendorPrefix.toByteArray(Charsets.UTF_8)
    val brandPrefixBytes: ByteArray = "GALBEDEX:".toByteArray(Charsets.UTF_8)
    /**
     * Writable only inside this object; the code here never assigns it, so it stays 0.
     */
    var prefixStep: Int = 0
        private set

    const val headerStep: Int = 10
    const val lengthStep: Int = 20

    // ASCII bytes of vendorPrefix
    val prefixBytes: ByteArray =
        byteArrayOf(
            0x66,
            0x65,
            0x6e,
            0x67,
            0x79,
            0x69,
            0x6e,
            0x67,
            0x64,
            0x69,
            0x61,
            0x6e,
            0x7a,
            0x69,
            0x3a,
        )
    /**
     * Named in quotes by the H30 sky-version query (at^damr); empty until an app sets it.
     */
    var deviceSerial: String = ""
    const val prefixLength: Int = 21
    const val rootUser: String = "root"
    const val soloKeyName: String = "solokey"
    const val upgradePort: Int = 12580
    const val upgradeFileName: String = "upgrade.pkg"

    /**
     * The range is symmetric, so -128 is left out even though a Kotlin Byte can hold it.
     */
    const val maxByte: Int = 127
    const val minByte: Int = -127

    /**
     * TextUtils.isEmpty treats null and "" alike, so an empty configured value is mapped to null
     * and the ?: default applies.
     */
    private fun nonEmptyOrNull(value: String?): String? =
        if (TextUtils.isEmpty(value)) null else value

    /**
     * Uses h30RcIpDefault when no config is set or its RC IP is null or empty.
     */
    fun resolveRcIp(): String =
        nonEmptyOrNull(sdkConfig?.h30AirLinkRCIP) ?: h30RcIpDefault

    /**
     * Uses h30SkyIpDefault when no config is set or its sky IP is null or empty.
     */
    fun resolveSkyIp(): String =
        nonEmptyOrNull(sdkConfig?.h30AirLinkSkyIP) ?: h30SkyIpDefault

    /**
     * Uses mcuIpDefault when no config is set or its sky MCU IP is null or empty.
     */
    fun resolveSkyMcuIp(): String =
        nonEmptyOrNull(sdkConfig?.h30AirLinkSkyMCUIP) ?: mcuIpDefault

    fun resolveH12ProSkyIp(): String =
        nonEmptyOrNull(sdkConfig?.h12ProAirLinkSkyIP) ?: ipHostC

    fun resolveH12ProRcIp(): String =
        nonEmptyOrNull(sdkConfig?.h12ProAirLinkRCIP) ?: ipHostB

    fun resolveH20RcIp(): String =
        nonEmptyOrNull(sdkConfig?.h20AirLinkRCIP) ?: ipHostD

    fun resolveH20SkyIp(): String =
        nonEmptyOrNull(sdkConfig?.h20AirLinkSkyIP) ?: ipHostE
}
