/*
 * Rebuilds AiCameraCmd frames from a byte stream one byte at a time, with a state machine that
 * steps through header, length, sequence, command, payload and CRC in the same order that toBytes
 * writes them. parseByte returns a command only on the byte that completes a frame whose CRC16
 * matches, and null on every other byte. All progress lives in the instance fields, so one parser
 * must be fed the bytes of a single stream in order. A header or CRC mismatch calls reset, and the
 * parser then waits for the first header byte again.
 */
package com.galbedex.rcsdk.aicamera;

import com.galbedex.rcsdk.async.ByteConverter;
import com.galbedex.rcsdk.async.CrcUtil;

public class AiCameraCmdParser {
    public enum ParseState {
        SKY_PARSE_STATE_UNINIT, // 未初始化
        SKY_PARSE_STATE_IDLE, // 等待包头
        SKY_PARSE_STATE_GOT_HEADER, // 识别包头
        SKY_PARSE_STATE_GOT_LENGTH1, // 程序长度(低字节1)
        SKY_PARSE_STATE_GOT_LENGTH2, // 程序长度(高字节2)
        SKY_PARSE_STATE_GOT_SEQ1, // 包序号(低字节1)
        SKY_PARSE_STATE_GOT_SEQ2, // 包序号(高字节2)
        SKY_PARSE_STATE_GOT_CMD, // 命令
        SKY_PARSE_STATE_GOT_PAYLOAD, // 数据
        SKY_PARSE_STATE_GOT_CRC1, // 校验(低字节1)
        SKY_PARSE_STATE_GOT_CRC2, // 校验(高字节2)
        SKY_PARSE_STATE_GOT_END, // 尾帧
    }
    public static final String TAG = "GalbedexAiCameraCmdParser";
    public static final boolean DEBUG = false;
    public static final int HEADER1 = 0xAA;
    public static final int HEADER2 = 0xA5;
    public static final int FOOTER = 0xCD;
    /**
     * Starts as UNINIT, which is handled like IDLE; reset always returns it to IDLE.
     */
    public ParseState state = ParseState.SKY_PARSE_STATE_UNINIT;
    /**
     * Next write position in payloadBuffer; a value of zero also means the buffer must be
     * allocated for a new frame.
     */
    public int payloadIndex = 0;
    public byte[] payloadBuffer;
    public int length1 = 0;
    public int length2 = 0;
    public int length = 0;
    public int seq1 = 0;
    public int seq2 = 0;
    public int seq = 0;
    public int funCmd = 0;
    public int crc1 = 0;
    public int crc2 = 0;

    public AiCameraCmdParser() {

    }

    public AiCameraCmd parseByte(int value){
        AiCameraCmd cmd = null;
        // Masking lets callers pass a signed byte: -86 becomes 0xAA.
        value = value & 0xFF;
        switch (state) {
            // 未初始化/空闲 - 等待包头1
            case SKY_PARSE_STATE_UNINIT:
            case SKY_PARSE_STATE_IDLE:
                // Any other byte is dropped while waiting for the start of a frame.
                if (value == HEADER1) {
                    state = ParseState.SKY_PARSE_STATE_GOT_HEADER;
                }
                break;
            // 等待包头2
            case SKY_PARSE_STATE_GOT_HEADER:
                if (value == HEADER2) {
                    state = ParseState.SKY_PARSE_STATE_GOT_LENGTH1;
                } else {
                    // The mismatching byte is discarded here and is not rechecked as a possible
                    // first header byte.
                    reset();
                    log("打断 SKY_PARSE_STATE_GOT_HEADER");
                }
                break;
            // 保存程序长度（低字节1）
            case SKY_PARSE_STATE_GOT_LENGTH1:
                state = ParseState.SKY_PARSE_STATE_GOT_LENGTH2;
                length1 = value;
                break;
            // 保存程序长度（高字节2）
            case SKY_PARSE_STATE_GOT_LENGTH2:
                state = ParseState.SKY_PARSE_STATE_GOT_SEQ1;
                length2 = value;
                // Low byte first: the bytes 0x10 and then 0x01 give length 0x0110 = 272.
                length = (length2 << 8) | length1;
                break;
            // 保存包序号（低字节1）
            case SKY_PARSE_STATE_GOT_SEQ1:
                state = ParseState.SKY_PARSE_STATE_GOT_SEQ2;
                seq1 = value;
                break;
            // 保存包序号（高字节2）
            case SKY_PARSE_STATE_GOT_SEQ2:
                state = ParseState.SKY_PARSE_STATE_GOT_CMD;
                seq2 = value;
                seq = (seq2 << 8) | seq1;
                break;
            // 保存命令
            case SKY_PARSE_STATE_GOT_CMD:
                funCmd = value;
                // A zero-length frame skips the payload state and goes straight to the CRC, with
                // an empty buffer so that the CRC step copies zero bytes.
                if (length == 0) {
                    payloadBuffer = new byte[0];
                    state = ParseState.SKY_PARSE_STATE_GOT_CRC1;
                } else {
                    state = ParseState.SKY_PARSE_STATE_GOT_PAYLOAD;
                }
                break;
            // 保存数据
            case SKY_PARSE_STATE_GOT_PAYLOAD: {
                if (payloadIndex == 0) {
                    // Index zero marks the first payload byte of this frame, so a buffer of the
                    // announced length is allocated here.
                    payloadBuffer = new byte[length];
                }
                payloadBuffer[payloadIndex++] = (byte) value;
                // After length bytes, for example 3 bytes when length is 3, the next byte is read
                // as the CRC low byte.
                if (payloadIndex >= length) {
                    state = ParseState.SKY_PARSE_STATE_GOT_CRC1;
                }
            }
            break;
            // 保存校验（低字节1）
            case SKY_PARSE_STATE_GOT_CRC1:
                state = ParseState.SKY_PARSE_STATE_GOT_CRC2;
                crc1 = value;
                break;
            // 保存校验（高字节2）
            case SKY_PARSE_STATE_GOT_CRC2: {
                crc2 = value;
                int crc = ((crc2 << 8) | crc1) & 0xFFFF;
                // Rebuilds the header-through-payload span from the stored raw bytes, so the CRC
                // is computed over the same bytes that toBytes hashed.
                byte[] buffer = new byte[7 + length];
                buffer[0] = (byte)HEADER1;
                buffer[1] = (byte)HEADER2;
                buffer[2] = (byte)length1;
                buffer[3] = (byte)length2;
                buffer[4] = (byte)seq1;
                buffer[5] = (byte)seq2;
                buffer[6] = (byte)funCmd;
                System.arraycopy(payloadBuffer, 0, buffer, 7, length);

                log("长度 " + length + " ,seq " + seq + " ,cmd " + funCmd + " ," + buffer.length);
                log(ByteConverter.INSTANCE.bytesToHex(buffer));
                // Both values are masked to 16 bits so that the signed short from crc16 compares
                // equal to the unsigned value received.
                int calcCrc = CrcUtil.crc16(buffer) & 0xFFFF;
                if (calcCrc == crc) {
                    // GOT_END takes the next byte, which is where the footer sits, without
                    // checking its value.
                    state = ParseState.SKY_PARSE_STATE_GOT_END;
                    // The returned command gets its own copy, so it shares no array with
                    // payloadBuffer.
                    byte[] payload = new byte[length];
                    System.arraycopy(payloadBuffer, 0, payload, 0, payload.length);
                    cmd = new AiCameraCmd(seq, length, funCmd, payload);
                } else {
                    log("打断 SKY_PARSE_STATE_GOT_CRC2 " + calcCrc + "," + crc);
                    reset();
                }
            }
            break;
            // 重置解析 - 等待包尾
            case SKY_PARSE_STATE_GOT_END:
                // Whatever byte arrives here is ignored, so a header byte in this position does
                // not start a frame.
                state = ParseState.SKY_PARSE_STATE_IDLE;
                reset();
                break;
        }
        return cmd;
    }

    /**
     * Discards its message, so the log calls in parseByte produce no output.
     */
    public final void log(String msg) {
        // 调试日志已关闭
    }

    /**
     * Clears the field values and returns to IDLE; payloadBuffer is kept, but is reallocated when
     * the next frame's payload starts at index zero.
     */
    public final void reset() {
        state = ParseState.SKY_PARSE_STATE_IDLE;
        length1 = 0;
        length2 = 0;
        length = 0;
        seq1 = 0;
        seq2 = 0;
        seq = 0;
        funCmd = 0;
        crc1 = 0;
        crc2 = 0;
        payloadIndex = 0;
    }
}
