/*
 * Maps the device's reported hardware model to a DeviceType and exposes the SDK version name set
 * at build time.
 */
package com.galbedex.rcsdk.utils;

import android.os.Build;
import android.text.TextUtils;

import com.galbedex.rcsdk.BuildConfig;
import com.galbedex.rcsdk.common.DeviceType;

public class RCSDKUtils {
    /**
     * Compares Build.MODEL case-insensitively against fixed strings in turn; a null or empty model
     * and any unmatched model both yield UNKNOWN.
     */
    public static DeviceType getDeviceType() {
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            return DeviceType.UNKNOWN;
        }
        if (model.equalsIgnoreCase("song")) {
            return DeviceType.H16;
        }

        // Two distinct model strings both resolve to H12.
        if (model.equalsIgnoreCase("msm8953 for arm64") || model.equalsIgnoreCase("H12")) {
            return DeviceType.H12;
        }

        if (model.equalsIgnoreCase("h12pro")) {
            return DeviceType.H12Pro;
        }

        if (model.equalsIgnoreCase("h20")) {
            return DeviceType.H20;
        }

        if (model.equalsIgnoreCase("H30")||model.equalsIgnoreCase("ec10")) {
            return DeviceType.H30;
        }
        if(model.equalsIgnoreCase("G12")){
            return DeviceType.G12;
        }
        return DeviceType.UNKNOWN;
    }

    /**
     * Returns the value compiled into BuildConfig rather than anything read from the device.
     */
    public static String getVersion() {
        return BuildConfig.SDK_VERSION_NAME;
    }
}
