package com.galbedex.rcsdk.common.upgrade

/**
 * 枚举升级组件的类型。
 */
enum class ComponentType {
    /** C10P C12S */
    C10P_C12,

    /** S10 */
    S10,

    /** G12AIRLINK */
    G12AIRLINK;
}
