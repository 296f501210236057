/*
 * Keeps one shared registry of payload device objects and the serial, TCP or UDP pipelines that
 * carry their traffic. Each get method builds a connect ID from the payload type, the link kind
 * and the address. If a payload is already stored under that ID, it is returned. Otherwise the
 * method creates a matching pipeline and payload and stores both under the same ID. connectPayload
 * later finds the pipeline through the payload's connectId and registers it with the comm manager
 * for its link type. Disconnecting undoes that registration and drops both entries, so a payload
 * must come from a get method, and not yet be disconnected, before connecting it has any effect.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.payload.C10
import com.galbedex.rcsdk.common.payload.C10Pro
import com.galbedex.rcsdk.common.payload.C10ProCamera
import com.galbedex.rcsdk.common.payload.C10ProGimbal
import com.galbedex.rcsdk.common.payload.C12
import com.galbedex.rcsdk.common.payload.C12AI
import com.galbedex.rcsdk.common.payload.C20Camera
import com.galbedex.rcsdk.common.payload.C20Gimbal
import com.galbedex.rcsdk.common.payload.DualAxisGimbalCamera
import com.galbedex.rcsdk.common.payload.IPayload
import com.galbedex.rcsdk.common.payload.PayloadType
import com.galbedex.rcsdk.common.payload.ThreeBodyCamera
import com.galbedex.rcsdk.common.payload.ThreeBodyCamera2
import com.galbedex.rcsdk.common.payload.YunZhiHangar
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.common.pipeline.PipelineType
import com.galbedex.rcsdk.common.pipeline.SerialPortPipeline
import com.galbedex.rcsdk.common.pipeline.TCPPipeline
import com.galbedex.rcsdk.common.pipeline.UDPPipeline
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.connection.TcpCommManager
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import java.util.concurrent.ConcurrentHashMap

object PayloadManager {

    /**
     * Pipelines keyed by connect ID; an entry exists from the get call that created it until
     * internalDisconnect removes it.
     */
    private val pipelineMap = ConcurrentHashMap<String, Pipeline>()
    /**
     * Payload cache under the same keys as pipelineMap; the get methods always write both maps
     * together, and internalDisconnect removes from both.
     */
    private val payloadMap = ConcurrentHashMap<String, IPayload>()

    private fun internalDisconnect(id: String) {
        // remove returns null for an unknown or already removed ID, so repeated disconnects only
        // fall through to the payloadMap removal below.
        val pipeline = pipelineMap.remove(id)
        pipeline?.let {
            // Each cast assumes pipelineType matches the pipeline's concrete class; a mismatch
            // would throw ClassCastException here.
            when (it.pipelineType) {
                PipelineType.SerialPort -> {
                    val serialPortPipeline = it as SerialPortPipeline
                    // Unregisters the pipeline from its comm manager under the same key that
                    // connectPayload used to register it.
                    SerialPortCommManager.removeListener(serialPortPipeline.serialPortKey, serialPortPipeline)
                }

                PipelineType.UDP -> {
                    val udpPipeline = it as UDPPipeline
                    UdpConnectionFactory.removeListener(udpPipeline.udpKey, udpPipeline)
                }

                PipelineType.TCP -> {
                    val tcpPipeline = it as TCPPipeline
                    TcpCommManager.removeListener(tcpPipeline.tcpKey, tcpPipeline)
                }

                else -> {
                }
            }
        }
        // Runs even when no pipeline was found, so a later get call with the same ID builds fresh
        // objects instead of returning the cached one.
        payloadMap.remove(id)
    }

    /**
     * Puts the type and link kind in the key, so the same address can hold different payloads;
     * e.g. C10, TCP, "host:5000" gives "C10_TCP_host:5000".
     */
    private fun getConnectId(
        payloadType: PayloadType,
        payloadIndexType: PayloadIndexType,
        id: String
    ): String {
        return "${payloadType.name}_${payloadIndexType.name}_${id}"
    }

    /**
     * 获取串口类型的外设对象
     * @param payloadType : 外设类型
     * @param devPath: 串口的设备路径
     * @param baudrate: 波特率
     */
    @Synchronized
    fun getSerialPortPayload(payloadType: PayloadType, devPath: String, baudrate: Int): IPayload? {
        when(payloadType) {
            PayloadType.THREE_BODY_CAMERA -> {
                // The path is trimmed for the key only, so " ttyS1" and "ttyS1" at the same baud
                // rate map to one entry; a different baud rate gives a separate entry.
                val connectId = getConnectId(payloadType, PayloadIndexType.SerialPort, "${devPath.trim()}:${baudrate}")
                // Cache hit: returns the stored payload and creates no second pipeline for the
                // same key.
                payloadMap[connectId]?.run { return this }
                val serialPortPipeline = SerialPortPipeline(devPath, baudrate)
                val payload = ThreeBodyCamera(PayloadIndexType.SerialPort, serialPortPipeline, connectId)
                // The pipeline must be stored before connectPayload is called, because that method
                // finds it only through this map.
                pipelineMap[connectId] = serialPortPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.DUAL_AXIS_GIMBAL_CAMERA -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.SerialPort, "${devPath.trim()}:${baudrate}")
                payloadMap[connectId]?.run { return this }
                val serialPortPipeline = SerialPortPipeline(devPath, baudrate)
                val payload = DualAxisGimbalCamera(PayloadIndexType.SerialPort, serialPortPipeline, connectId)
                pipelineMap[connectId] = serialPortPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.YUNZHI -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.SerialPort, "${devPath.trim()}:${baudrate}")
                payloadMap[connectId]?.run { return this }
                val serialPortPipeline = SerialPortPipeline(devPath, baudrate)
                val payload = YunZhiHangar(PayloadIndexType.SerialPort, serialPortPipeline, connectId)
                pipelineMap[connectId] = serialPortPipeline
                payloadMap[connectId] = payload
                return payload
            }

            else -> {
                // Types with no serial variant here get null and nothing is stored.
                return null
            }
        }
    }

    /**
     * 获取TCP类型的外设对象
     * @param payloadType : 外设类型
     * @param serverIp: 服务器IP地址
     * @param serverPort: 服务器端口
     */
    @Synchronized
    fun getTCPPayload(payloadType: PayloadType, serverIp: String, serverPort: Int): IPayload? {
        when(payloadType) {
            PayloadType.THREE_BODY_CAMERA2 -> {
                // Trimmed IP plus port form the key, e.g. THREE_BODY_CAMERA2, " host ", 5000 gives
                // "THREE_BODY_CAMERA2_TCP_host:5000".
                val connectId = getConnectId(payloadType, PayloadIndexType.TCP, "${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.run { return this }
                val tcpPipeline = TCPPipeline(serverIp, serverPort, true)
                val payload = ThreeBodyCamera2(PayloadIndexType.TCP, tcpPipeline, connectId)
                pipelineMap[connectId] = tcpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C10 -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.TCP, "${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.run { return this }
                val tcpPipeline = TCPPipeline(serverIp, serverPort, true)
                val payload = C10(PayloadIndexType.TCP, tcpPipeline, connectId)
                pipelineMap[connectId] = tcpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C20_CAMERA -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.TCP, "${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.run { return this }
                val tcpPipeline = TCPPipeline(serverIp, serverPort, true)
                val payload = C20Camera(PayloadIndexType.TCP, tcpPipeline, connectId)
                pipelineMap[connectId] = tcpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            // C20_GIMBAL also has a UDP branch; the link kind inside the key keeps a TCP and a UDP
            // gimbal at similar addresses apart.
            PayloadType.C20_GIMBAL -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.TCP, "${serverIp.trim()}:${serverPort}")
                payloadMap[connectId]?.run { return this }
                val tcpPipeline = TCPPipeline(serverIp, serverPort, true)
                val payload = C20Gimbal(PayloadIndexType.TCP, tcpPipeline, connectId)
                pipelineMap[connectId] = tcpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            else ->{
                // Types without a TCP variant here return null with no map changes.
                return null
            }
        }
    }

    /**
     * 获取UDP类型的外设对象
     * @param payloadType : 外设类型
     * @param bindPort: 绑定端口
     * @param remoteIp: 远程服务器IP地址
     * @param remotePort: 远程服务器端口
     */
    @Synchronized
    fun getUDPPayload(payloadType: PayloadType, bindPort: Int, remoteIp: String, remotePort: Int): IPayload?  {
        when(payloadType) {
            PayloadType.C20_GIMBAL -> {
                // The bind port and both remote fields all go into the key, and remoteIp is not
                // trimmed, so any difference in spacing or port yields a separate payload; e.g.
                // C12 on 9000 to host:9001 gives "C12_UDP_9000:host:9001".
                val connectId = getConnectId(payloadType, PayloadIndexType.UDP, "${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.run { return this }
                val udpPipeline = UDPPipeline(bindPort, remoteIp, remotePort)
                val payload = C20Gimbal(PayloadIndexType.UDP, udpPipeline, connectId)
                pipelineMap[connectId] = udpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C10PRO_CAMERA -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.UDP, "${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.run { return this }
                val udpPipeline = UDPPipeline(bindPort, remoteIp, remotePort)
                val payload = C10ProCamera(PayloadIndexType.UDP, udpPipeline, connectId)
                pipelineMap[connectId] = udpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C10PRO_GIMBAL -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.UDP, "${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.run { return this }
                val udpPipeline = UDPPipeline(bindPort, remoteIp, remotePort)
                val payload = C10ProGimbal(PayloadIndexType.UDP, udpPipeline, connectId)
                pipelineMap[connectId] = udpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C10PRO -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.UDP, "${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.run { return this }
                val udpPipeline = UDPPipeline(bindPort, remoteIp, remotePort)
                val payload = C10Pro(PayloadIndexType.UDP, udpPipeline, connectId)
                pipelineMap[connectId] = udpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C12 -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.UDP, "${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.run { return this }
                val udpPipeline = UDPPipeline(bindPort, remoteIp, remotePort)
                val payload = C12(PayloadIndexType.UDP, udpPipeline, connectId)
                pipelineMap[connectId] = udpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            PayloadType.C12AI -> {
                val connectId = getConnectId(payloadType, PayloadIndexType.UDP, "${bindPort}:${remoteIp}:${remotePort}")
                payloadMap[connectId]?.run { return this }
                val udpPipeline = UDPPipeline(bindPort, remoteIp, remotePort)
                val payload = C12AI(PayloadIndexType.UDP, udpPipeline, connectId)
                pipelineMap[connectId] = udpPipeline
                payloadMap[connectId] = payload
                return payload
            }

            else -> {
                // Types without a UDP variant here return null with no map changes.
                return null
            }
        }
    }


    @Synchronized
    fun connectPayload(payload: IPayload) {
        // Returns silently for a payload not created here or already disconnected, because its
        // pipeline entry is gone; call a get method again to obtain a connectable payload.
        val pipeline = pipelineMap[payload.connectId] ?: return
        // The link type stored on the pipeline chooses which comm manager receives it, using the
        // same key and listener pair that internalDisconnect later removes.
        when (pipeline.pipelineType) {
            PipelineType.SerialPort -> {
                val serialPortPipeline = pipeline as SerialPortPipeline
                SerialPortCommManager.connect(serialPortPipeline.serialPortKey, serialPortPipeline)
            }

            PipelineType.UDP -> {
                val udpPipeline = pipeline as UDPPipeline
                UdpConnectionFactory.connect(udpPipeline.udpKey, udpPipeline)
            }

            PipelineType.TCP -> {
                val tcpPipeline = pipeline as TCPPipeline
                TcpCommManager.connect(tcpPipeline.tcpKey, tcpPipeline)
            }

            else -> {
            }
        }
    }

    @Synchronized
    fun disconnectPayload(payload: IPayload) {
        // The payload's own connectId is the map key, so this removes exactly the entries its get
        // call created.
        internalDisconnect(payload.connectId)
    }

    @Synchronized
    fun disconnectAllPayload() {
        // The keys view of a ConcurrentHashMap is weakly consistent, so removing entries inside
        // this loop does not throw ConcurrentModificationException; only IDs present in payloadMap
        // are visited.
        payloadMap.keys.forEach {
            internalDisconnect(it)
        }
    }
}
