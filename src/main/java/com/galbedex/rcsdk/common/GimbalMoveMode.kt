/*
 * Defines two gimbal movement modes. Each mode carries a label, a numeric code, a default value
 * and its allowed range. valueOf maps a code back to a mode.
 */
package com.galbedex.rcsdk.common

enum class GimbalMoveMode(val tag:String,val code:Int,
                          val defaultValue: Int,
                          val minValue: Int,
                          val maxValue: Int) {
     /**匀速*/
     UNIFORM_SPEED("匀速模式",code = 0,
          defaultValue = 20,
          minValue = 20,
          maxValue = 60),

     /**变速*/
     ACCELERATE_SPEED("变速模式",code = 1,
          defaultValue = 80,
          minValue = 20,
          maxValue = 120),
     ;

     /**
      * Compares codes rather than identity, so the result depends on codes staying unique.
      */
     fun isUniformSpeedMode(): Boolean {
          return code == UNIFORM_SPEED.code
     }

     fun isAccelerateSpeedMode(): Boolean {
          return code == ACCELERATE_SPEED.code
     }

     companion object {
          /**
           * Scans the constants for a matching code. Any unmatched code, such as 5, yields
           * UNIFORM_SPEED rather than an error.
           */
          fun valueOf(code:Int): GimbalMoveMode {
               GimbalMoveMode.values().forEach {
                    if (it.code == code) {
                         return it
                    }
               }
               return UNIFORM_SPEED //默认匀速
          }
     }
}
