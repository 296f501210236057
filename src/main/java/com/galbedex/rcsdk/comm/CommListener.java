package com.galbedex.rcsdk.comm;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * 通信监听器
 */
public interface CommListener {

    /**
     * 连接成功, {@link com.galbedex.rcsdk.link.AbstractComm#connect(String[])}
     */
    void onConnectSuccess();

    /**
     * 连接失败, {@link com.galbedex.rcsdk.link.AbstractComm#connect(String[])}
     *
     * @param exception 连接失败的异常
     */
    void onConnectFail(SkyException exception);

    /**
     * 断开连接, {@link com.galbedex.rcsdk.link.AbstractComm#disconnect()}
     */
    void onDisconnect();

    /**
     * 读取数据, {@link com.galbedex.rcsdk.link.AbstractComm#connect(String[])} 之后生效, {@link com.galbedex.rcsdk.link.AbstractComm#disconnect()} 之后失效
     *
     * @param data 数据
     */
    void onReadData(byte[] data);

}
