/*
 * Defines the catalog of air-link keys: each property is a KeyInfo built once through
 * KeyInfo.Builder. The builder flags come first (listen, get, set), and build() then binds a
 * string key id, a codec that converts the value, and a key-call class that handles the request.
 * It can also bind string args, a queue mode and, on KeyH16SignalQuality only, completeReplace.
 * Many entries share one key-call class, such as DeviceKeyCall or SlowRcLinkHandler, and differ
 * only in key id, codec, codec constructor argument and args. The three deprecated signal-quality
 * keys name KeySignalQuality or KeyRawSignalQuality as their replacement.
 */
package com.galbedex.rcsdk.key

import com.galbedex.rcsdk.airlink.AirlinkRcSignalKeyCall
import com.galbedex.rcsdk.airlink.AirlinkSkyKeyCall
import com.galbedex.rcsdk.airlink.DeviceKeyCall
import com.galbedex.rcsdk.airlink.Rc2SignalKeyCall
import com.galbedex.rcsdk.airlink.SignalStrengthReceiver
import com.galbedex.rcsdk.airlink.SlowRcLinkHandler
import com.galbedex.rcsdk.airlink.UartBaudrateKeyCall
import com.galbedex.rcsdk.codec.BandwidthCodec
import com.galbedex.rcsdk.codec.Chan1v1InfoCodec
import com.galbedex.rcsdk.codec.ChanInfoCodec
import com.galbedex.rcsdk.codec.ChanModeCodec
import com.galbedex.rcsdk.codec.ChanValueCodec
import com.galbedex.rcsdk.codec.H20UartBaudRateCodec
import com.galbedex.rcsdk.codec.H30UartBaudRateCodec
import com.galbedex.rcsdk.codec.Int3DigitCodec
import com.galbedex.rcsdk.codec.IntegerCodec
import com.galbedex.rcsdk.codec.LostSBUSCodec
import com.galbedex.rcsdk.codec.ReceiverOptionsCodec
import com.galbedex.rcsdk.codec.StringCodec
import com.galbedex.rcsdk.codec.UartBaudRateCodec
import com.galbedex.rcsdk.codec.UartBaudRateCodec2
import com.galbedex.rcsdk.codec.VersionCodec
import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.ChanInfo
import com.galbedex.rcsdk.common.airlink.ChanValue
import com.galbedex.rcsdk.common.airlink.GetChanResult
import com.galbedex.rcsdk.common.airlink.H20UartBaudRate
import com.galbedex.rcsdk.common.airlink.H30UartBaudRate
import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.UartBaudRate
import com.galbedex.rcsdk.key.info.KeyInfo

/**
 * The object holds no mutable state: its KeyInfo values are created in declaration order on the
 * object's first access and then shared by every caller. Every keyId here starts with
 * "AirLinkKey_", but the id string is written apart from the property name, so lookups by id must
 * use the string itself. The signal-quality keys other than KeyH12SignalQuality are listen-only.
 * The version, scan, get-channel and H12 quality keys are get-only, and the two G12 channel
 * setters are set-only. All the rest allow both get and set. Queue mode is Default on
 * KeyUart0BaudRate, KeyRCVersion and KeySkyVersion, OnlyKeyId on several others, and left to the
 * builder where no queue argument is passed.
 */
object AirLinkKey {
    /**
     * 信号强度[H16]
     */
    @Deprecated("使用KeySignalQuality代替")
    val KeyH16SignalQuality: KeyInfo<Int> = KeyInfo.Builder().setCanListen(true)
        .build(
            keyId = "AirLinkKey_KeyH16SignalQuality",
            cmdConverter = IntegerCodec(),
            keyCall = AirlinkRcSignalKeyCall::class.java,
            keyCallArgs = arrayOf("0"),
            completeReplace = true,
        )

    /**
     * 原始信号强度[H16]
     */
    @Deprecated("使用KeyRawSignalQuality代替")
    val KeyH16RawSignalQuality: KeyInfo<String> = KeyInfo.Builder().setCanListen(true)
        .build(
            keyId = "AirLinkKey_KeyH16RawSignalQuality",
            cmdConverter = StringCodec(),
            keyCall = AirlinkRcSignalKeyCall::class.java,
            keyCallArgs = arrayOf("1"),
        )

    /**
     * 信号强度[H30]
     */
    @Deprecated("使用KeySignalQuality代替")
    val KeyH30SignalQuality: KeyInfo<Int> = KeyInfo.Builder().setCanListen(true)
        .build(
            keyId = "AirLinkKey_KeyH30SignalQuality",
            cmdConverter = IntegerCodec(),
            keyCall = Rc2SignalKeyCall::class.java,
        )

    /**
     * Uart0波特率
     */
    val KeyUart0BaudRate: KeyInfo<UartBaudRate> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyUart0BaudRate",
            cmdConverter = UartBaudRateCodec2(1),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("1"),
            queue = KeyInfo.QueueMode.Default,
        )

    /**
     * 丢SBUS值设置
     */
    val KeyLostSBUSValues: KeyInfo<LostSBUSValues> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyLostSBUSValues",
            cmdConverter = LostSBUSCodec(),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("1")
        )

    /**
     * 信号强度
     */
    val KeySignalQuality: KeyInfo<Int> = KeyInfo.Builder().setCanListen(true)
        .build(
            keyId = "AirLinkKey_KeySignalQuality",
            cmdConverter = IntegerCodec(),
            keyCall = SignalStrengthReceiver::class.java
        )

    /**
     * 信号强度[H12]
     */
    val KeyH12SignalQuality: KeyInfo<Int> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyH12SignalQuality",
            cmdConverter = Int3DigitCodec(),
            keyCall = SlowRcLinkHandler::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )

    /**
     * 接收机配置
     */
    val KeyReceiverOptions: KeyInfo<ReceiverOptions> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyReceiverOptions",
            cmdConverter = ReceiverOptionsCodec(),
            keyCall = SlowRcLinkHandler::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )

    /**
     * Uart0 波特率[H16]
     */
    val KeyH16Uart0BaudRate: KeyInfo<UartBaudRate> =
        KeyInfo.Builder().setCanSet(true).setCanGet(true)
            .build(
                keyId = "AirLinkKey_KeyH16Uart0BaudRate",
                cmdConverter = UartBaudRateCodec(1),
                keyCall = UartBaudrateKeyCall::class.java,
                queue = KeyInfo.QueueMode.OnlyKeyId,
            )

    /**
     * Uart1波特率[H16]
     */
    val KeyH16Uart1BaudRate: KeyInfo<UartBaudRate> =
        KeyInfo.Builder().setCanSet(true).setCanGet(true)
            .build(
                keyId = "AirLinkKey_KeyH16Uart1BaudRate",
                cmdConverter = UartBaudRateCodec(2),
                keyCall = UartBaudrateKeyCall::class.java,
                queue = KeyInfo.QueueMode.OnlyKeyId,
            )

    /**
     * Uart波特率[H30]
     */
    val KeyH30UartBaudRate: KeyInfo<H30UartBaudRate> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyH30UartBaudRate",
            cmdConverter = H30UartBaudRateCodec(),
            keyCall = AirlinkSkyKeyCall::class.java
        )

    /**
     * Uart0波特率[H20]
     */
    val KeyH20Uart0BaudRate: KeyInfo<H20UartBaudRate> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyH20Uart0BaudRate",
            cmdConverter = H20UartBaudRateCodec(1),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("1"),
        )

    /**
     * Uart1波特率[H20]
     */
    val KeyH20Uart1BaudRate: KeyInfo<H20UartBaudRate> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyH20Uart1BaudRate",
            cmdConverter = H20UartBaudRateCodec(0),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("1"),
        )

    /**
     * 带宽[H20]
     */
    val KeyH20Bandwidth: KeyInfo<Bandwidth> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyH20Bandwidth",
            cmdConverter = BandwidthCodec(),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("0")
        )

    /**
     * 原始信号强度
     */
    val KeyRawSignalQuality: KeyInfo<String> = KeyInfo.Builder().setCanListen(true)
        .build(
            keyId = "AirLinkKey_KeyRawSignalQuality",
            cmdConverter = StringCodec(),
            keyCall = SignalStrengthReceiver::class.java,
            keyCallArgs = arrayOf("1")
        )


    /**
     * 扫描频点[G12]
     */
    val KeyG12RCScanChanInfo: KeyInfo<ChanInfo> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyG12RCScanChanInfo",
            cmdConverter = ChanInfoCodec(),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("0"),
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )

    /**
     * 获取频点[G12]
     */
    val KeyG12GetChan: KeyInfo<GetChanResult> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyG12GetChan",
            cmdConverter = Chan1v1InfoCodec(),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("0"),
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )

    /**
     * 设置遥控器自动选频
     */
    val KeyG12SetRCChanAutoMode: KeyInfo<Boolean> = KeyInfo.Builder().setCanSet(true)
        .build(
            keyId = "AirLinkKey_KeyG12SetRCChanMode",
            cmdConverter = ChanModeCodec(),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("0"),
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )

    /**
     * 设置遥控器手动选频
     */
    val KeyG12SetRCChan: KeyInfo<ChanValue> = KeyInfo.Builder().setCanSet(true)
        .build(
            keyId = "AirLinkKey_KeyG12SetRCChan",
            cmdConverter = ChanValueCodec(),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("0"),
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )

    /**
     * 获取遥控器版本号
     */
    val KeyRCVersion: KeyInfo<String> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeyRCVersion",
            cmdConverter = VersionCodec(0),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("0"),
            queue = KeyInfo.QueueMode.Default,
        )

    /**
     * 获取天空端版本号
     */
    val KeySkyVersion: KeyInfo<String> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeySkyVersion",
            cmdConverter = VersionCodec(1),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("1"),
            queue = KeyInfo.QueueMode.Default,
        )

    /**
     * 获取MCU版本
     */
    val KeySkyMCUVersion: KeyInfo<String> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "AirLinkKey_KeySkyMCUVersion",
            cmdConverter = VersionCodec(2),
            keyCall = DeviceKeyCall::class.java,
            keyCallArgs = arrayOf("2"),
            queue = KeyInfo.QueueMode.OnlyKeyId,
        )
}
