/*
 * Carries the device and AP transmit channels and their frequencies in kHz, each defaulting to -1.
 */
package com.galbedex.rcsdk.common.airlink

data class GetChanResult(val dev_tx_chan: Int = -1,val dev_tx_freq_khz:Long = -1,
                         val ap_tx_chan: Int = -1,val ap_tx_freq_khz:Long = -1)
