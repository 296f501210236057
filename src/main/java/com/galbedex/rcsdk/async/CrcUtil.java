package com.galbedex.rcsdk.async;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF), the check the hangar's frames
 * carry. Sent low byte first: 02 03 00 00 00 01 gives 0x3984, written 84 39.
 */
public class CrcUtil {
    public static short crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return (short) crc;
    }
}
