/*
 * Bundles an optional parameter set for each of three device families (S10, C10P/C12, G12AIRLINK),
 * assigned only through the nested Builder. Each Builder setter stores one set and returns the
 * builder for chaining, then build() copies all three onto a fresh UpgradeParam. Any set never
 * configured stays null.
 */
package com.galbedex.rcsdk.common.upgrade

/**
 * 配置升级参数时使用UpgradeParam的[Builder]。
 */
class UpgradeParam {
    /**
     * S10升级参数。
     */
    var s10UpgradeParam: S10UpgradeParam? = null
        /**
         * The setter is private, so only Builder.build() assigns these properties.
         */
        private set

    /**
     * C10P和C12S升级参数。
     */
    @get:JvmName("getC10PC12UpgradeParam")
    var c10Pc12UpgradeParam: C10PC12UpgradeParam? = null
        private set

    /**
     * G12AIRLINK升级参数。
     */
    var g12AIRLINKUpgradeParam: G12AIRLINKUpgradeParam? = null
        private set

    /**
     * 用于构建UpgradeParam实例。
     */
    class Builder {
        /**
         * All three start null; passing null to a setter clears a value set earlier, and repeated
         * calls keep only the last value.
         */
        private var s10UpgradeParam: S10UpgradeParam? = null
        private var c10Pc12UpgradeParam: C10PC12UpgradeParam? = null
        private var g12AIRLINKUpgradeParam: G12AIRLINKUpgradeParam? = null

        /**
         * 配置S10升级参数
         *
         * @param s10UpgradeParam S10固件升级参数。
         * @return 返回构建器，便于链式调用。
         */
        fun S10UpgradeParam(s10UpgradeParam: S10UpgradeParam?): Builder {
            this.s10UpgradeParam = s10UpgradeParam
            return this
        }

        /**
         * 配置C10P和C12升级参数
         *
         * @param c10Pc12UpgradeParam C10P或C12升级参数。
         * @return 返回构建器，便于链式调用。
         */
        fun C10PC12UpgradeParam(c10Pc12UpgradeParam: C10PC12UpgradeParam?): Builder {
            this.c10Pc12UpgradeParam = c10Pc12UpgradeParam
            return this
        }

        /**
         * 配置G12AIRLINK升级参数
         * 仅包含一个参数isRemote。
         * @param g12AIRLINKUpgradeParam G12AIRLINK升级参数。
         * @return 返回构建器，便于链式调用。
         */
        fun G12AIRLINKUpgradeParam(g12AIRLINKUpgradeParam: G12AIRLINKUpgradeParam?): Builder {
            this.g12AIRLINKUpgradeParam = g12AIRLINKUpgradeParam
            return this
        }

        /**
         * 返回UpgradeParam实例。
         *
         * @return UpgradeParam对象。
         */
        fun build(): UpgradeParam {
            // Each call creates a new instance, so later setter calls on the builder do not change
            // objects already built.
            return UpgradeParam().also {
                it.s10UpgradeParam = s10UpgradeParam
                it.c10Pc12UpgradeParam = c10Pc12UpgradeParam
                it.g12AIRLINKUpgradeParam = g12AIRLINKUpgradeParam
            }
        }
    }
}
