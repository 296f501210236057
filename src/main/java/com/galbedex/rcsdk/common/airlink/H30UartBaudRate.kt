package com.galbedex.rcsdk.common.airlink

/**
 * cn:遥控器串口的波特率
 * en: Baud rate of remote control serial port
 */
class H30UartBaudRate {
     /**
      * Both ports start as UNKNOWN until they are assigned.
      */
     var uart0 : H30UartBaudRateValue = H30UartBaudRateValue.UNKNOWN
     var uart1 : H30UartBaudRateValue = H30UartBaudRateValue.UNKNOWN
}
