/*
 * Names one of two data serial ports, UART0 or UART1.
 */
package com.galbedex.rcsdk.common

/**
 * 遥控器数据串口
 */
enum class Uart {
    UART0,
    UART1
}
