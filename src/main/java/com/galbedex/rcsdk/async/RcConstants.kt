/*
 * Central table of transport settings for several device families: serial device paths and baud
 * rates, pipeline and air-link ports, default host addresses, AT login, FTP and upgrade
 * parameters, and byte prefixes. The resolve functions prefer an address from sdkConfig and fall
 * back to the family's built-in default. They read the config on every call rather than caching
 * it. sdkConfig is process-wide mutable state, so assigning or changing it affects every later
 * resolution.
 */
package com.galbedex.rcsdk.async

import android.text.TextUtils
import com.galbedex.rcsdk.common.SDKConfig

object RcConstants {
    /**
     * Null means there are no overrides, and every resolver then returns its built-in default.
     */
    var sdkConfig: SDKConfig? = null

    const val uart1Path: String = "/dev/ttyHS1"
    const val uart1Baud: Int = 921600

    const val uart0Path: String = "/dev/ttyHS0"
    const val uart0Baud: Int = 115200

    const val uart1PathAlt: String = "/dev/ttyHS1"
    const val uart1BaudAlt: Int = 921600

    const val h12ProPipelineBindPort: Int = 14550
    const val ipHostA: String = "192.168.144.10"
    const val h12ProPipelineRemotePort: Int = 14550
    const val h12ProAirLinkBindPort: Int = 12580
    const val h12ProRcIpDefault: String = "192.168.144.11"
    const val h12ProRcAirLinkPort: Int = 12580
    const val h12ProSkyIpDefault: String = "192.168.144.10"
    const val h12ProSkyAirLinkPort: Int = 12580

    const val uartAppName: String = "uart3app"
    const val uartEndpointName: String = "uart3endpoint"
    const val uart0AppName: String = "uart0app"
    const val loopbackHost: String = "127.0.0.1"
    const val h16PipelineBindPort: Int = 14551
    const val h16PipelineRemotePort: Int = 14552
    const val h16Uart1PipelineBindPort: Int = 13551
    const val h16Uart1PipelineRemotePort: Int = 13552

    const val rcSignalAbsMin: Int = 105
    const val rcSignalAbsMax: Int = 135

    const val uartMsm1Path: String = "/dev/ttyMSM1"
    const val uartMsm1Baud: Int = 57600
    const val uartMsm2Path: String = "/dev/ttyMSM2"
    const val uartMsm2Baud: Int = 115200

    const val h30RcIpDefault = "192.168.144.66"
    const val h30SkyIpDefault = "192.168.144.10"

    const val h30AtPort: Int = 5051
    const val mcuIpDefault = "192.168.144.101"
    const val h30SkyMcuPort: Int = 1901

    const val aesKeyText: String = "8888888888888888"
    const val atAuthUser: String = "admin123"
    const val atAuthPassword: String = "admin123"

    const val mcuIpAlt: String = "192.168.144.101"
    const val h30PipelinePort: Int = 14550
    const val h30Uart1PipelinePort: Int = 14551
    const val h20RcSignalAbsMin: Int = 96
    const val h20RcSignalAbsMax: Int = 130
    const val msm1PathAlt: String = "/dev/ttyMSM1"
    const val msm1BaudAlt: Int = 115200
    const val h20RcIpDefault: String = "192.168.144.66"
    const val h20RcAtPort: Int = 5051
    const val h20SkyIpDefault: String = "192.168.144.101"
    const val h20SkyAtPort: Int = 5051
    const val msm2PathAlt: String = "/dev/ttyMSM2"
    const val msm2BaudAlt: Int = 115200
    const val ipHostF: String = "192.168.144.101"
    const val h20Uart1PipelineRemotePort: Int = 14551
    const val h20PipelineRemotePort: Int = 14550
    const val h20Uart1PipelineBindPort: Int = 14551
    const val h20PipelineBindPort: Int = 14550

    const val vendorPrefix: String = "fengyingdianzi:"
    /**
     * Encoded once at object initialization; the text is plain ASCII, so each character yields one
     * byte. Both arrays are shared and mutable, so callers must copy them rather than modify them.
     */
    val vendorPrefixBytes: ByteArray = vendorPrefix.toByteArray(Charsets.UTF_8)
    val brandPrefixBytes: ByteArray = "GALBEDEX:".toByteArray(Charsets.UTF_8)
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
    const val ftpPort: Int = 21
    const val rootUser: String = "root"
    const val ftpPassword: String = "solokey"
    const val upgradePort: Int = 12580
    const val upgradeFileName: String = "upgrade.pkg"

    /**
     * Together these give the signed byte range without -128, symmetric around zero.
     */
    const val maxByte: Int = 127
    const val minByte: Int = -127

    /**
     * TextUtils.isEmpty is true both for null and for a zero-length string, so either counts as
     * absent. A whitespace-only value is not empty and is returned unchanged.
     */
    private fun nonEmptyOrNull(value: String?): String? =
        if (TextUtils.isEmpty(value)) null else value

    /**
     * Example: if sdkConfig is present but h30AirLinkRCIP is empty, nonEmptyOrNull gives null and
     * h30RcIpDefault is returned. If sdkConfig is null, the safe call short-circuits to the same
     * default.
     */
    fun resolveRcIp(): String =
        nonEmptyOrNull(sdkConfig?.h30AirLinkRCIP) ?: h30RcIpDefault

    fun resolveSkyIp(): String =
        nonEmptyOrNull(sdkConfig?.h30AirLinkSkyIP) ?: h30SkyIpDefault

    fun resolveSkyMcuIp(): String =
        nonEmptyOrNull(sdkConfig?.h30AirLinkSkyMCUIP) ?: mcuIpDefault

    /**
     * The H12Pro and H20 resolvers follow the same config-then-default rule, each bound to its own
     * config field and default.
     */
    fun resolveH12ProSkyIp(): String =
        nonEmptyOrNull(sdkConfig?.h12ProAirLinkSkyIP) ?: h12ProSkyIpDefault

    fun resolveH12ProRcIp(): String =
        nonEmptyOrNull(sdkConfig?.h12ProAirLinkRCIP) ?: h12ProRcIpDefault

    fun resolveH20RcIp(): String =
        nonEmptyOrNull(sdkConfig?.h20AirLinkRCIP) ?: h20RcIpDefault

    fun resolveH20SkyIp(): String =
        nonEmptyOrNull(sdkConfig?.h20AirLinkSkyIP) ?: h20SkyIpDefault
}
