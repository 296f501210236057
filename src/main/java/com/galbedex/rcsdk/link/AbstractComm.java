/*
 * Fans each link event out to two optional listeners: first the CommListener, then the
 * CommEventListener. Every call sits in its own try/catch, so an exception thrown by one listener
 * is swallowed. It never stops the other listener from hearing the event and never reaches the
 * calling thread. Subclasses set up the transport and call the callOn methods from their own
 * connect, disconnect and reader threads.
 */
package com.galbedex.rcsdk.link;

import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.error.SkyException;

/**
 * @Description: 抽象的通信链路
 */
public abstract class AbstractComm implements Comm {

    /**
     * 连接状态回调
     */
    public CommListener mListener;
    /**
     * Second listener; unlike mListener it also receives the peer address with each packet of
     * data.
     */
    public CommEventListener mEventListener;

    @Override
    public void setListener(CommListener listener) {
        mListener = listener;
    }

    @Override
    public void setEventListener(CommEventListener eventListener) {
        mEventListener = eventListener;
    }

    public void callOnConnectSuccess() {
        if (mListener != null) {
            try {
                mListener.onConnectSuccess();
            } catch (Exception ignored) {
            }
        }
        if (mEventListener != null) {
            try {
                mEventListener.onConnectSuccess();
            } catch (Exception ignored) {
            }
        }
    }

    public void callOnConnectFail(SkyException error) {
        if (mListener != null) {
            try {
                mListener.onConnectFail(error);
            } catch (Exception ignored) {
            }
        }
        if (mEventListener != null) {
            try {
                mEventListener.onConnectFail(error);
            } catch (Exception ignored) {
            }
        }
    }

    public void callOnDisconnect() {
        if (mListener != null) {
            try {
                mListener.onDisconnect();
            } catch (Exception ignored) {
            }
        }
        if (mEventListener != null) {
            try {
                mEventListener.onDisconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only the event listener gets the address; the plain listener gets just the bytes, so an
     * address of null, as the local socket reader passes, reaches only the event listener.
     */
    public void callOnReadData(String[] address, byte[] data) {
        if (mListener != null) {
            try {
                mListener.onReadData(data);
            } catch (Exception ignored) {
            }
        }
        if (mEventListener != null) {
            try {
                mEventListener.onReadData(address, data);
            } catch (Exception ignored) {
            }
        }
    }

}
