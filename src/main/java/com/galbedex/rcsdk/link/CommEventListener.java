package com.galbedex.rcsdk.link;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * @Description: 地址通信回调
 */
public interface CommEventListener {
    /**
     * 连接成功后调用
     */
    void onConnectSuccess();

    /**
     * 连接失败后调用
     *
     * @param error 错误信息
     */
    void onConnectFail(SkyException error);

    /**
     * 连接断开后调用
     */
    void onDisconnect();

    /**
     * 接收到数据后调用该函数
     *
     * @param address 接受对端的地址
     * @param data    接收到的数据
     */
    void onReadData(String[] address, byte[] data);

}
