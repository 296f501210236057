package com.galbedex.rcsdk.common.upgrade

/**
 * 升级进度状态。
 */
enum class UpgradeProgressState {
    /** 空闲 */
    IDLE,

    /** 初始化中 */
    INITIALIZING,

    /** 初始化失败 */
    INITIALIZ_FAILED,

    /** 升级包传输中 */
    TRANSFERRING,

    /** 升级包传输完毕 */
    TRANSFER_SUCCESS,

    /** 升级包传输失败 */
    TRANSFER_FAILED,

    /** 升级中 */
    UPGRADING,

    /** 升级成功 */
    UPGRADE_SUCCESS,

    /** 升级失败 */
    UPGRADE_FAILED
}
