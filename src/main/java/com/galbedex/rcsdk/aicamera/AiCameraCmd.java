/*
 * Holds one AI camera command frame (sequence number, payload length, command byte and payload)
 * and turns it into the byte layout that AiCameraCmdParser reads back. The layout is two header
 * bytes, then length and sequence low byte first, then the command, the payload, a CRC16 over
 * everything before it (low byte first) and one footer byte.
 */
package com.galbedex.rcsdk.aicamera;

import com.galbedex.rcsdk.async.CrcUtil;

public class AiCameraCmd {
    public static final int HEADER1 = 0xAA;
    public static final int HEADER2 = 0xA5;
    public static final int FOOTER = 0xCD;
    public int seq; // 包序号
    public int length; // 长度
    public int funCmd; // 命令
    public byte[] payload; // 数据

    public AiCameraCmd(int seq, int length, int funCmd, byte[] payload) {
        this.seq = seq;
        this.length = length;
        this.funCmd = funCmd;
        this.payload = payload;
    }

    public int getSeq() {
        return seq;
    }

    public int getLength() {
        return length;
    }

    public int getFunCmd() {
        return funCmd;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] toBytes() {
        // tmp holds the 7 fixed bytes plus the payload, which is exactly the span the CRC covers;
        // length must not exceed payload.length or the arraycopy below throws.
        byte[] tmp = new byte[7 + length];
        tmp[0] = (byte)HEADER1;
        tmp[1] = (byte)HEADER2;
        // Only the low 16 bits of length and seq are written, low byte first, and only the low 8
        // bits of funCmd.
        tmp[2] = (byte)(length & 0xff);
        tmp[3] = (byte)((length >> 8) & 0xff);
        tmp[4] = (byte)(seq & 0xff);
        tmp[5] = (byte)((seq >> 8) & 0xff);
        tmp[6] = (byte)(funCmd & 0xff);
        System.arraycopy(payload, 0, tmp, 7, length);
        // crc低字节+crc高字节
        short crc16 = CrcUtil.crc16(tmp);
        // 包头(2字节)+程序长度(2字节)+包序号(2字节)+命令(1字节)+数据+校验(2字节)+包尾(1字节)
        byte[] res = new byte[10 + length];
        // The frame is 3 bytes longer than the CRC span, for CRC low, CRC high and footer: a
        // length of 4 gives a 14-byte frame with the CRC at indexes 11 and 12 and the footer at
        // 13.
        System.arraycopy(tmp, 0, res, 0, 7+length);
        res[res.length-3] = (byte)(crc16 & 0xff);
        res[res.length-2] = (byte)((crc16 >> 8) & 0xff);
        res[res.length-1] = (byte)FOOTER;
        return res;
    }

    @Override
    public String toString() {
        return "GalbedexAiCameraCmd{" +
                "seq=" + seq +
                ", len=" + length +
                ", funCmd=" + funCmd +
                '}';
    }
}
