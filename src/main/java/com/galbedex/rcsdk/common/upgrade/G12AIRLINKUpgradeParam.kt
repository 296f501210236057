package com.galbedex.rcsdk.common.upgrade

/**
 * G12AIRLINK固件升级参数。
 * @property isRemote 是否为远端升级。
 */
data class G12AIRLINKUpgradeParam(val isRemote: Boolean)
