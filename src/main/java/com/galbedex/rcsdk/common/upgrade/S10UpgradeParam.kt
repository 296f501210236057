package com.galbedex.rcsdk.common.upgrade

/**
 * S10固件升级参数。
 *
 * @property ip 目标设备的IP地址。
 */
data class S10UpgradeParam(val ip: String)
