package com.galbedex.rcsdk.common.error

/**
 * Codes are grouped by range: 1xx general, 2xx input checks, 5xx execution results, 5000 and up
 * for upgrades.
 */
object ErrorCode {
    /*通用*/
    // 超时错误
    const val Timeout = 101
    // 断开错误  操作失败
    const val Disconnect = 102

    /*输入校验*/
    // 数据传入有误
    const val DataAbort = 201
    // 非法输入错误
    const val InvalidArgument = 202

    /*执行结果*/
    // 不支持
    const val NotSupported = 501
    // 执行错误
    const val Error = 502
    // 请求正在执行  请稍后再试
    const val Busy = 503
    // 未找到 不存在
    const val NotFound = 504
    // 没有权限
    const val NoPermission = 505
    // SDK 未初始化
    const val SDKNotInit = 506

    /*升级*/
    // 升级错误
    const val Upgrade_Error = 5000
    // 连接失败
    const val Upgrade_Connect_Fail = 5001
    // 传输升级包失败
    const val Upgrade_Transfer_Fail = 5002
    // 回复超时
    const val Upgrade_Response_Timeout = 5003
    // 无响应
    const val Upgrade_Response_NO = 5004
    //目标版本检测不通过
    const val Upgrade_Target_Version_Check_Fail = 5005

}
