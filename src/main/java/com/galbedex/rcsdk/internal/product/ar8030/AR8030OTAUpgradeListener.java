package com.galbedex.rcsdk.internal.product.ar8030;

/**
 * AR8030OTAUpgradeListener , The Upgrade Info of AR8030 Upgrade
 */
public interface AR8030OTAUpgradeListener {
    /**
     * Callback for OTA Upgrade Start
     *
     */
    void onOTAUpgradeStart();
    /**
     * Callback for OTA Upgrade Progress
     *
     * @param percentValue upgrade progress
     */
    void onOTAUpgradeProgress(int percentValue);
    /**
     * Callback for OTA Upgrade End
     *
     * @param result upgrade result
     */
    void onOTAUpgradeEnd(int result);
}
