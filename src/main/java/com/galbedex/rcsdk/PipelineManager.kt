/*
 * Builds transport pipelines (serial, UDP, TCP, USB serial) and tracks the ones handed to the
 * connection managers. The create methods only construct objects. createPipeline maps a device
 * type and UART choice to the serial or UDP settings held in RcConstants. connectPipeline records
 * a pipeline in the shared list and registers it with its transport's manager under the pipeline's
 * key, and disconnectPipeline reverses that. getPipelines hands out a copy of the list, so callers
 * can disconnect pipelines while looping over it.
 */
package com.galbedex.rcsdk

import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.Uart
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.common.pipeline.PipelineType
import com.galbedex.rcsdk.common.pipeline.SerialPortPipeline
import com.galbedex.rcsdk.common.pipeline.TCPPipeline
import com.galbedex.rcsdk.common.pipeline.UDPPipeline
import com.galbedex.rcsdk.common.pipeline.USBSerialPortPipeline
import com.galbedex.rcsdk.connection.SerialPortCommManager
import com.galbedex.rcsdk.connection.TcpCommManager
import com.galbedex.rcsdk.connection.UdpConnectionFactory
import com.galbedex.rcsdk.connection.UsbSerialConnectionFactory
import com.galbedex.rcsdk.utils.RCSDKUtils

import java.util.Collections

object PipelineManager {

    /**
     * Shared by connectPipeline, disconnectPipeline and getPipelines, and the synchronized wrapper
     * guards single calls made from different threads. Duplicates are allowed, so connecting one
     * pipeline twice stores it twice.
     */
    private val pipelines = Collections.synchronizedList(ArrayList<Pipeline>())

    fun createSerialPipeline(devPath: String, baudrate: Int): Pipeline {
        return SerialPortPipeline(devPath,baudrate)
    }

    /**
     * This short form filters on the remote IP but not the remote port, the same as calling the
     * five-argument overload with true and false.
     */
    fun createUDPPipeline(bindPort: Int,remoteIp: String, remotePort: Int): Pipeline {
        return UDPPipeline(bindPort, remoteIp, remotePort, true, false)
    }

    fun createUDPPipeline(
        bindPort: Int,
        remoteIp: String,
        remotePort: Int,
        filterOutRemoteIP: Boolean,
        filterOutRemotePort: Boolean
    ): Pipeline {
        return UDPPipeline(bindPort, remoteIp, remotePort, filterOutRemoteIP, filterOutRemotePort)
    }

    fun createTCPPipeline(serverIp: String, serverPort: Int, ping: Boolean = false): Pipeline {
        return TCPPipeline(serverIp, serverPort, ping)
    }

    fun createUSBSerialPipeline(baudrate: Int): Pipeline {
        return USBSerialPortPipeline("0", baudrate)
    }

    /**
     * Only H16, H20 and H30 look at uart, and any value other than UART1 selects their default
     * ports. H12 and H12Pro ignore uart. A device type without a branch, such as G12 or UNKNOWN,
     * yields null, so callers must handle that.
     */
    fun createPipeline(deviceType: DeviceType, uart: Uart = Uart.UART0): Pipeline? {
        return when (deviceType) {
            DeviceType.H12 -> {
                createSerialPipeline(RcConstants.uart1Path, RcConstants.uart1Baud)
            }
            DeviceType.H12Pro -> {
                createUDPPipeline(RcConstants.h12ProPipelineBindPort, RcConstants.resolveH12ProSkyIp(), RcConstants.h12ProPipelineRemotePort)
            }
            DeviceType.H16 -> {
                if (uart == Uart.UART1) {
                    // H16 talks to the loopback host and filters on both remote IP and port. The
                    // other UDP cases filter on the IP only.
                    createUDPPipeline(RcConstants.h16Uart1PipelineBindPort, RcConstants.loopbackHost, RcConstants.h16Uart1PipelineRemotePort, true, true)
                } else {
                    createUDPPipeline(RcConstants.h16PipelineBindPort, RcConstants.loopbackHost, RcConstants.h16PipelineRemotePort, true, true)
                }
            }
            DeviceType.H20 -> {
                if (uart == Uart.UART1) {
                    createUDPPipeline(RcConstants.h20Uart1PipelineBindPort, RcConstants.resolveH20SkyIp(), RcConstants.h20Uart1PipelineRemotePort)
                } else {
                    createUDPPipeline(RcConstants.h20PipelineBindPort, RcConstants.resolveH20SkyIp(), RcConstants.h20PipelineRemotePort)
                }
            }
            DeviceType.H30 -> {
                if (uart == Uart.UART1) {
                    // H30 uses one port constant for both the bind port and the remote port.
                    createUDPPipeline(RcConstants.h30Uart1PipelinePort, RcConstants.resolveSkyMcuIp(), RcConstants.h30Uart1PipelinePort)
                } else {
                    createUDPPipeline(RcConstants.h30PipelinePort, RcConstants.resolveSkyMcuIp(), RcConstants.h30PipelinePort)
                }
            }
            else -> {
                null
            }
        }
    }

    fun createPipeline(uart: Uart = Uart.UART0): Pipeline? {
        // Reads the device type from RCSDKUtils on every call, not the value RCSDKManager stored
        // in initSDK.
        val deviceType = RCSDKUtils.getDeviceType()
        return createPipeline(deviceType, uart)
    }

    /**
     * Stores the pipeline before asking its manager to connect it under its key. The casts rely on
     * pipelineType matching the concrete class. A type without a branch is neither stored nor
     * connected.
     */
    fun connectPipeline(pipeline: Pipeline) {
        when (pipeline.pipelineType) {
            PipelineType.SerialPort -> {
                pipelines.add(pipeline)
                val serialPortPipeline = pipeline as SerialPortPipeline
                SerialPortCommManager.connect(serialPortPipeline.serialPortKey,serialPortPipeline)
            }
            PipelineType.UDP -> {
                pipelines.add(pipeline)
                val udpPipeline = pipeline as UDPPipeline
                UdpConnectionFactory.connect(udpPipeline.udpKey, udpPipeline)
            }
            PipelineType.TCP -> {
                pipelines.add(pipeline)
                val tcpPipeline = pipeline as TCPPipeline
                TcpCommManager.connect(tcpPipeline.tcpKey,tcpPipeline)
            }
            PipelineType.USBSerialPort -> {
                pipelines.add(pipeline)
                val usbSerialPortPipeline = pipeline as USBSerialPortPipeline
                UsbSerialConnectionFactory.connect(usbSerialPortPipeline.usbSerialPortKey, usbSerialPortPipeline)
            }
            else -> {
            }
        }
    }

    /**
     * Removes the pipeline from its manager's listeners, then drops one occurrence from the list.
     * It does not call a disconnect on the manager; RCSDKManager.disconnectRC follows its calls to
     * this method with each manager's disconnectAll.
     */
    fun disconnectPipeline(pipeline: Pipeline) {
        when (pipeline.pipelineType) {
            PipelineType.SerialPort -> {
                val serialPortPipeline = pipeline as SerialPortPipeline
                SerialPortCommManager.removeListener(serialPortPipeline.serialPortKey,serialPortPipeline)
                pipelines.remove(pipeline)
            }
            PipelineType.UDP -> {
                val udpPipeline = pipeline as UDPPipeline
                UdpConnectionFactory.removeListener(udpPipeline.udpKey, udpPipeline)
                pipelines.remove(pipeline)
            }
            PipelineType.TCP -> {
                val tcpPipeline = pipeline as TCPPipeline
                TcpCommManager.removeListener(tcpPipeline.tcpKey,tcpPipeline)
                pipelines.remove(pipeline)
            }
            PipelineType.USBSerialPort -> {
                val usbSerialPortPipeline = pipeline as USBSerialPortPipeline
                UsbSerialConnectionFactory.removeListener(usbSerialPortPipeline.usbSerialPortKey, usbSerialPortPipeline)
                pipelines.remove(pipeline)
            }
            else -> {
            }
        }
    }

    /**
     * Returns a snapshot copy. A caller can loop over it and call disconnectPipeline, which
     * removes from the live list, without disturbing the loop.
     */
    fun getPipelines(): ArrayList<Pipeline> {
        return ArrayList(pipelines)
    }
}
