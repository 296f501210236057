package com.galbedex.rcsdk.common.upgrade

/**
 * C10P、C12升级参数。
 * @property ip 目标设备的IP地址。
 * @property filename 固件文件名。
 */
data class C10PC12UpgradeParam(val ip: String, val filename: String?)
