/*
 * Defines the catalog of remote-controller keys: each property is a KeyInfo whose builder flags
 * declare get, set, listen or action support. Its build() call binds a
 * "RemoteControllerKey_"-prefixed id, a codec from the codec2 package and a handler class. Six of
 * the eleven keys go through RcLinkHandler, and nine use OnlyKeyId queueing. The codecs come from
 * codec2, so a same-named class such as VersionCodec is a different type from the one AirLinkKey
 * uses.
 */
package com.galbedex.rcsdk.key

import com.galbedex.rcsdk.airlink.DeviceLinkReceiver
import com.galbedex.rcsdk.airlink.Rc2RawKeyCall
import com.galbedex.rcsdk.airlink.RcLinkHandler
import com.galbedex.rcsdk.airlink.RcLinkReceiver
import com.galbedex.rcsdk.airlink.SimpleRcLinkReceiver
import com.galbedex.rcsdk.codec2.ByteArrayCodec
import com.galbedex.rcsdk.codec2.ChannelSettingsCodec
import com.galbedex.rcsdk.codec2.CoachModeCodec
import com.galbedex.rcsdk.codec2.ControlModeCodec
import com.galbedex.rcsdk.codec2.EmptyMsgCodec
import com.galbedex.rcsdk.codec2.FrequencyListCodec
import com.galbedex.rcsdk.codec2.H12ChannelSettingsCodec
import com.galbedex.rcsdk.codec2.IntArrayCodec
import com.galbedex.rcsdk.codec2.PrefixedStringCodec
import com.galbedex.rcsdk.codec2.Utf8StringCodec
import com.galbedex.rcsdk.codec2.VersionCodec
import com.galbedex.rcsdk.common.EmptyMsg
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings
import com.galbedex.rcsdk.common.remotecontroller.CoachMode
import com.galbedex.rcsdk.common.remotecontroller.ControlMode
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.key.info.KeyInfo

/**
 * 与遥控器相关的key
 */

object RemoteControllerKey {
    /**
     * 控制模式（发射模式）
     */
    val KeyControlMode: KeyInfo<ControlMode> =
        KeyInfo.Builder().setCanSet(true).setCanGet(true)
            .build(
                keyId = "RemoteControllerKey_KeyControlMode",
                cmdConverter = ControlModeCodec(),
                keyCall = RcLinkHandler::class.java,
                queue = KeyInfo.QueueMode.OnlyKeyId,
            )

    /**
     * 遥控器通道设置[H12]
     */
    val KeyH12ChannelSettings: KeyInfo<H12ChannelSettings> =
        KeyInfo.Builder().setCanSet(true).setCanGet(true)
            .build(
                keyId = "RemoteControllerKey_KeyH12ChannelSettings",
                cmdConverter = H12ChannelSettingsCodec(),
                keyCall = RcLinkHandler::class.java,
                queue = KeyInfo.QueueMode.OnlyKeyId,
            )

    /**
     * 遥控器通道设置
     */
    val KeyChannelSettings: KeyInfo<ChannelSettings> =
        KeyInfo.Builder().setCanSet(true).setCanGet(true)
            .build(
                keyId = "RemoteControllerKey_KeyChannelSettings",
                cmdConverter = ChannelSettingsCodec(),
                keyCall = RcLinkReceiver::class.java,
                queue = KeyInfo.QueueMode.OnlyKeyId,
            )

    /**
     * Pairing request, the only action key in this object: it carries an EmptyMsg through
     * EmptyMsgCodec and is handled by DeviceLinkReceiver. It passes no queue mode, so queueing is
     * left to the builder's default.
     */
    val KeyRequestPairing: KeyInfo<EmptyMsg> = KeyInfo.Builder().setCanAction(true)
        .build(
            keyId = "RemoteControllerKey_KeyRequestPairing",
            cmdConverter = EmptyMsgCodec(),
            keyCall = DeviceLinkReceiver::class.java
        )

    /**
     * Serial number, read-only: the String is decoded by PrefixedStringCodec and fetched through
     * RcLinkHandler with OnlyKeyId queueing.
     */
    val KeySerialNumber: KeyInfo<String> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "RemoteControllerKey_KeySerialNumber",
            cmdConverter = PrefixedStringCodec(),
            keyCall = RcLinkHandler::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId
        )

    /**
     * 获取遥控器通道
     */
    val KeyChannels: KeyInfo<IntArray> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "RemoteControllerKey_KeyChannels",
            cmdConverter = IntArrayCodec(),
            keyCall = RcLinkHandler::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId
        )

    /**
     * 获取遥控器通道[H16]
     */
    val KeyH16Channels: KeyInfo<IntArray> = KeyInfo.Builder().setCanListen(true)
        .build(
            keyId = "RemoteControllerKey_KeyH16Channels",
            cmdConverter = FrequencyListCodec(),
            keyCall = Rc2RawKeyCall::class.java
        )

    /**
     * 教练模式
     */
    val KeyCoachMode: KeyInfo<CoachMode> = KeyInfo.Builder().setCanSet(true).setCanGet(true)
        .build(
            keyId = "RemoteControllerKey_KeyCoachMode",
            cmdConverter = CoachModeCodec(),
            keyCall = RcLinkHandler::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId
        )

    /**
     * Custom data as a raw ByteArray that can be read and written: ByteArrayCodec converts it and
     * RcLinkHandler sends the request. The order of the setCanGet and setCanSet calls does not
     * matter, since both flags end up set.
     */
    val KeyCustomData: KeyInfo<ByteArray> = KeyInfo.Builder().setCanGet(true).setCanSet(true)
        .build(
            keyId = "RemoteControllerKey_KeyCustomData",
            cmdConverter = ByteArrayCodec(),
            keyCall = RcLinkHandler::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId
        )

    /**
     * Model name, read-only: the String is decoded by Utf8StringCodec and fetched through
     * SimpleRcLinkReceiver rather than RcLinkHandler.
     */
    val KeyModel: KeyInfo<String> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "RemoteControllerKey_KeyModel",
            cmdConverter = Utf8StringCodec(),
            keyCall = SimpleRcLinkReceiver::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId
        )

    /**
     * Version string, read-only, also through SimpleRcLinkReceiver: this codec2 VersionCodec takes
     * no constructor argument, unlike the indexed VersionCodec used by the AirLinkKey version
     * keys.
     */
    val KeyVersion: KeyInfo<String> = KeyInfo.Builder().setCanGet(true)
        .build(
            keyId = "RemoteControllerKey_KeyVersion",
            cmdConverter = VersionCodec(),
            keyCall = SimpleRcLinkReceiver::class.java,
            queue = KeyInfo.QueueMode.OnlyKeyId
        )
}
