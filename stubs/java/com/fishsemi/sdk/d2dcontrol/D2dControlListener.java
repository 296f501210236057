// Stand-in for the H16 video module SDK's D2D link listener (only the members the SDK implements).
package com.fishsemi.sdk.d2dcontrol;

public interface D2dControlListener {
    void onLinkConnectionChanged(boolean connected);

    void onAirSignalChanged(int dbm);

    void onControllerSignalChanged(int dbm);

    void onPairAirDone(boolean success);
}
