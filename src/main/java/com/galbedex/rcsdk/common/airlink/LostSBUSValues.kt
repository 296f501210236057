/*
 * Holds one mutable integer for each of the sixteen SBUS channels as failsafe values. A new
 * instance carries the defaults below, and toString prints every channel.
 */
package com.galbedex.rcsdk.common.airlink

/**
 * cn:Sbus 失控值
 * en: Sbus lost-control (failsafe) values
 */
class LostSBUSValues() {
     /**
      * Channels 1 to 4 start at 1500, channel 5 at 1300, and channels 6 to 16 at 0.
      */
     var chan1 : Int = 1500
     var chan2 : Int = 1500
     var chan3 : Int = 1500
     var chan4 : Int = 1500
     var chan5 : Int = 1300
     var chan6 : Int = 0
     var chan7 : Int = 0
     var chan8 : Int = 0
     var chan9 : Int = 0
     var chan10 : Int = 0
     var chan11 : Int = 0
     var chan12 : Int = 0
     var chan13 : Int = 0
     var chan14 : Int = 0
     var chan15 : Int = 0
     var chan16 : Int = 0

     override fun toString(): String {
          return "LostSBUSValues(chan1=$chan1, chan2=$chan2, chan3=$chan3, chan4=$chan4, chan5=$chan5, chan6=$chan6, chan7=$chan7, chan8=$chan8, chan9=$chan9, chan10=$chan10, chan11=$chan11, chan12=$chan12, chan13=$chan13, chan14=$chan14, chan15=$chan15, chan16=$chan16)"
     }

}
