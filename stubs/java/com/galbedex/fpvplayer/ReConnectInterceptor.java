// Stand-in for the FPV player library's reconnect gate interface (only the member the SDK implements).
package com.galbedex.fpvplayer;

public interface ReConnectInterceptor {
    boolean execReConnect();
}
