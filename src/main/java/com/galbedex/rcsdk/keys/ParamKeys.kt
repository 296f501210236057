package com.galbedex.rcsdk.keys

/**
 * 参数键值
 */
object ParamKeys {


    /**
     * 遥控器控制模式
     */
    const val remoteControllerKeyControlMode =
        "RemoteControllerKey_KeyControlMode"

    /**
     * 一体图传遥控器 通道设置
     */
    const val remoteControllerKeyChannelSettings =
        "RemoteControllerKey_KeyChannelSettings"

    /**
     * 单图传遥控器 通道设置
     */
    const val remoteControllerKeyH12ChannelSettings =
        "RemoteControllerKey_KeyH12ChannelSettings"

    /**
     * 遥控器请求配对
     */
    const val remoteControllerKeyRequestPairing =
        "RemoteControllerKey_KeyRequestPairing"

    /**
     * 遥控器序列号
     */
    const val remoteControllerKeySerialNumber =
        "RemoteControllerKey_KeySerialNumber"

    /**
     * 遥控器通道
     */
    const val remoteControllerKeyChannels =
        "RemoteControllerKey_KeyChannels"

    /**
     * 一体图传遥控器 通道
     */
    const val remoteControllerKeyH16Channels =
        "RemoteControllerKey_KeyH16Channels"

    /**
     * 教练模式
     */
    const val remoteControllerKeyCoachMode =
        "RemoteControllerKey_KeyCoachMode"

    /**
     * 获取遥控器发来的自定义数据
     */
    const val remoteControllerKeyCustomData =
        "RemoteControllerKey_KeyCustomData"

    /**
     * 获取遥控器型号
     */
    const val remoteControllerKeyModel =
        "RemoteControllerKey_KeyModel"

    /**
     * 遥控器 版本号
     */
    const val remoteControllerKeyVersion =
        "RemoteControllerKey_KeyVersion"

    /**
     * 串口0 波特率
     */
    const val airLinkKeyUart0BaudRate = "AirLinkKey_KeyUart0BaudRate"

    /**
     * 丢失信号时给飞控的SBUS数据
     */
    const val airLinkKeyLostSBUSValues = "AirLinkKey_KeyLostSBUSValues"

    /**
     * 信号质量
     */
    const val airLinkKeySignalQuality = "AirLinkKey_KeySignalQuality"

    /**
     * 单图传遥控器 信号质量
     */
    const val airLinkKeyH12SignalQuality = "AirLinkKey_KeyH12SignalQuality"

    /**
     * 一体图传遥控器 信号质量
     */
    const val airLinkKeyH16SignalQuality = "AirLinkKey_KeyH16SignalQuality"

    /**
     * 一体图传遥控器 原始信号质量
     */
    const val airLinkKeyH16RawSignalQuality = "AirLinkKey_KeyH16RawSignalQuality"


    /**
     * 30G 遥控器 信号质量
     */
    const val airLinkKeyH30SignalQuality = "AirLinkKey_KeyH30SignalQuality"

    /**
     * 接收机选项
     */
    const val airLinkKeyReceiverOptions = "AirLinkKey_KeyReceiverOptions"

    /**
     * H16 串口0 波特率
     */
    const val airLinkKeyH16Uart0BaudRate = "AirLinkKey_KeyH16Uart0BaudRate"

    /**
     * H16 串口1 波特率
     */
    const val airLinkKeyH16Uart1BaudRate = "AirLinkKey_KeyH16Uart1BaudRate"

    /**
     * 30G 遥传 波特率
     */
    const val airLinkKeyH30UartBaudRate = "AirLinkKey_KeyH30UartBaudRate"

    /**
     * h20 串口0 波特率
     */
    const val airLinkKeyH20Uart0BaudRate = "AirLinkKey_KeyH20Uart0BaudRate"

    /**
     * h20 串口1 波特率
     */
    const val airLinkKeyH20Uart1BaudRate = "AirLinkKey_KeyH20Uart1BaudRate"

    /**
     * h20 频宽
     */
    const val airLinkKeyH20Bandwidth = "AirLinkKey_KeyH20Bandwidth"

    /**
     * 接收机的原始信号质量
     */
    const val airLinkKeyRawSignalQuality = "AirLinkKey_KeyRawSignalQuality"

    /**
     * g12 扫描信道信息
     */
    const val airLinkKeyG12RCScanChanInfo = "AirLinkKey_KeyG12RCScanChanInfo"

    /**
     * 获取信道
     */
    const val airLinkKeyG12GetChan = "AirLinkKey_KeyG12GetChan"

    /**
     * 设置信道模式
     */
    const val airLinkKeyG12SetRCChanMode = "AirLinkKey_KeyG12SetRCChanMode"

    /**
     * 设置信道
     */
    const val airLinkKeyG12SetRCChan = "AirLinkKey_KeyG12SetRCChan"

    /**
     * 遥控 版本号
     */
    const val airLinkKeyRCVersion = "AirLinkKey_KeyRCVersion"

    /**
     * 天空端 版本号
     */
    const val airLinkKeySkyVersion = "AirLinkKey_KeySkyVersion"
    /**
     * 天空端 MCU 版本号
     */
    const val airLinkKeySkyMCUVersion = "AirLinkKey_KeySkyMCUVersion"


    /**
     * 内部设置的 sdk 序列号
     */
    const val internalKeySerialNumber = "InternalKey_KeySerialNumber"
}
