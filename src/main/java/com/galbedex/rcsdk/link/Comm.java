/*
 * Contract for a link whose address array each implementation reads its own way; events reach the
 * two registered listeners.
 */
package com.galbedex.rcsdk.link;

import com.galbedex.rcsdk.comm.CommListener;

/**
 * @Description: 通信接口，定义了连接方式和数据收发方式
 */
public interface Comm {

    void connect(String[] address);

    void disconnect();

    boolean isConnect();

    void sendData(String[] address, byte[] data);

    void setListener(CommListener listener);

    void setEventListener(CommEventListener eventListener);

}
