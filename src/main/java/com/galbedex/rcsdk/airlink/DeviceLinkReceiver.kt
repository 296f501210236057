/*
 * Turns incoming link frames into a pairing success or failure, choosing the parsing rules from
 * the device type held in ListenerRegistry, and sends the matching pairing request. H12 frames are
 * read as raw bytes after the prefix, H12Pro frames as text with an embedded JSON object, and H16
 * and G12 frames as decoded command replies. H30 and H20 traffic goes to helper objects that send
 * creates on first use. linkTypes and timeout are recomputed from the device type on every read,
 * so a change of device type also changes them.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.CommandCodec
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import org.json.JSONObject

class DeviceLinkReceiver : BaseLinkHandler() {
    /**
     * Set by send on first use. While a helper is null, onReceive drops H30 or H20 frames instead
     * of failing.
     */
    var h30Handler: KeyExchangeManager? = null
    var h20Handler: H20PairController? = null

    override fun onReceive(
        linkType: LinkType,
        receiveData: ByteArray,
        size: Int,
    ) {
        try {
            when (ListenerRegistry.deviceType) {
                DeviceType.H12 -> {
                    // The byte just after the prefix is 0xee on control frames. The byte after it
                    // picks the kind: 8 requests the handshake, and 2 carries a two-byte status.
                    if (receiveData[RcConstants.prefixBytes.size] == 0xee.toByte()) {
                        when (receiveData[RcConstants.prefixBytes.size + 1]) {
                            8.toByte() -> {
                                sendHandshake()
                            }

                            2.toByte() -> {
                                val payload = ByteArray(2)
                                // The copy reads the two status bytes after the kind byte. A frame
                                // too short for them makes arraycopy throw, and the outer catch
                                // reports failure.
                                System.arraycopy(
                                    receiveData,
                                    RcConstants.prefixBytes.size + 2,
                                    payload,
                                    0,
                                    2,
                                )
                                when {
                                    payload[0] == 'O'.code.toByte() && payload[1] == 'K'.code.toByte() -> {
                                        notifySuccess()
                                    }

                                    // "NO" fails. Any other status, including "N" followed by
                                    // something else, produces no outcome.
                                    payload[0] == 'N'.code.toByte() -> {
                                        if (payload[1] == 'O'.code.toByte()) {
                                            fail(SkyException(0, "ERROR"))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                DeviceType.H12Pro -> {
                    // The text is cut from the first '{' to the last '}' to drop bytes around the
                    // JSON. For example, `xx{"SYS_INFO":{"CONNECT":true}}` reports success.
                    val rawString = String(receiveData, Charsets.UTF_8).trim()
                    if (!rawString.contains("{") || !rawString.contains("}")) return

                    val startIndex = rawString.indexOf("{")
                    val endIndex = rawString.lastIndexOf("}")
                    val cleanJson = rawString.substring(startIndex, endIndex + 1)
                    // Malformed JSON, or a CONNECT value that is not a boolean, throws into the
                    // outer catch.
                    val root = JSONObject(cleanJson)

                    if (!root.has("SYS_INFO")) return
                    val sysInfo = root.getJSONObject("SYS_INFO")

                    if (!sysInfo.has("CONNECT")) return
                    val isConnected = sysInfo.getBoolean("CONNECT")
                    // CONNECT false is not a failure. The frame is simply ignored.
                    if (isConnected) {
                        notifySuccess()
                    }
                }

                DeviceType.H16 -> {
                    checkPairReply("requestPairAir", receiveData)
                }

                DeviceType.H30 -> {
                    h30Handler?.dispatch(linkType, receiveData, size)
                }

                DeviceType.H20 -> {
                    h20Handler?.onReceive(linkType, receiveData, size)
                }

                DeviceType.G12 -> {
                    checkPairReply("CMD_AIRLINK_START_PAIR", receiveData)
                }

                else -> { }
            }
        } catch (e: Exception) {
            // Any exception in the branches above, such as an index error from a short frame, is
            // reported as a failure carrying its text.
            fail(SkyException(0, e.toString()))
        }
    }

    /**
     * A reply whose cmd differs from tag is ignored. A first argument of 1 succeeds, and any other
     * value fails. A decoding error or a missing argument also fails.
     */
    private fun checkPairReply(
        tag: String,
        receiveData: ByteArray,
    ) {
        try {
            val message = CommandCodec.decode(receiveData)
            if (message.cmd == tag) {
                if (message.args[0].toInt() == 1) {
                    notifySuccess()
                } else {
                    fail(SkyException(0, "ERROR"))
                }
            }
        } catch (_: Exception) {
            fail(SkyException(0, "ERROR"))
        }
    }

    override fun send(data: ByteArray) {
        when (ListenerRegistry.deviceType) {
            DeviceType.H30 -> {
                // The helper is reused on later sends. The data argument is not passed on, because
                // the helper starts its own exchange.
                val handler = h30Handler ?: KeyExchangeManager(this).also { h30Handler = it }
                handler.start()
            }

            DeviceType.H20 -> {
                val handler = h20Handler ?: H20PairController(this).also { h20Handler = it }
                handler.start()
            }

            else -> {
                // Only the first link type of the current device is used for sending.
                ListenerRegistry.activeLink?.sendData(linkTypes[0], data)
            }
        }
    }

    override val linkTypes: Array<LinkType> get() =
        when (ListenerRegistry.deviceType) {
            DeviceType.H12 -> arrayOf(LinkType.RC)
            DeviceType.H12Pro, DeviceType.H16, DeviceType.G12 -> arrayOf(LinkType.AIRLINK_RC)
            DeviceType.H30 -> arrayOf(LinkType.AIRLINK_RC, LinkType.AIRLINK_SKY)
            DeviceType.H20 -> arrayOf(LinkType.AIRLINK_RC)
            else -> arrayOf(LinkType.RC)
        }

    /**
     * Each value is chosen per device type, read when the property is accessed.
     */
    override val timeout: Long get() =
        when (ListenerRegistry.deviceType) {
            DeviceType.H30 -> 180_000L
            DeviceType.H20 -> 61_000L
            else -> 8_000L
        }

    /**
     * A new empty array is returned on each read.
     */
    override val buffer: ByteArray get() = ByteArray(0)

    // Frame: prefix, 0xee, 0x05, "ABCDE", checksum
    fun sendHandshake() {
        // For a prefix of length p, the array holds p+8 bytes. The prefix fills 0..p-1, 0xee sits
        // at p, 0x05 at p+1, the five ASCII letters at p+2..p+6, and the checksum at p+7.
        // xorChecksum receives the whole array while its last byte is still 0.
        val handshakeBuffer =
            ByteArray(8 + RcConstants.prefixBytes.size).apply {
                System.arraycopy(RcConstants.prefixBytes, 0, this, 0, RcConstants.prefixBytes.size)
                val offset = RcConstants.prefixBytes.size
                this[offset] = 0xee.toByte()
                this[offset + 1] = 0x05.toByte()
                "ABCDE".toByteArray().copyInto(this, offset + 2)
                val sumOffset = this.size - 1
                this[sumOffset] = CodecUtils.xorChecksum(this)
            }
        ListenerRegistry.activeLink?.sendData(linkTypes[0], handshakeBuffer)
    }
}
