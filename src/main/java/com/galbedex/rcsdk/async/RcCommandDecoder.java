/*
 * Splits an incoming byte stream into command frames and everything else. decode runs a state
 * machine that matches a fixed 15-byte header, then one function-code byte, one length byte, that
 * many data bytes and a final sum byte. Complete frames go to DecodeListener.onFrame from a reused
 * buffer. Bytes outside any frame, including a partial header that fails to match, go to
 * onBypassData once at the end of each call. Parse state, the frame buffer and its fill count
 * persist between calls, so a frame may be split across several decode calls and bytes must arrive
 * in stream order.
 */
package com.galbedex.rcsdk.async;

import android.util.Log;

/**
 * 解析带包头的指令帧，非帧数据原样转出
 * 0：无数据接收
 * 1：找到包头第1个字节
 * 2：找到包头第2个字节
 * 3：找到包头第3个字节
 * 4：找到包头第4个字节
 * 5：找到包头第5个字节
 * 6：找到包头第6个字节
 * 7：找到包头第7个字节
 * 8：找到包头第8个字节
 * 9：找到包头第9个字节
 * 10：找到包头第10个字节
 * 11：找到包头第11个字节
 * 12：找到包头第12个字节
 * 13：找到包头第13个字节
 * 14: 找到包头第14个字节
 * 15：  指令功能码
 * 16：  数据长度
 * 17：  数据接收进行时
 * 18：  （和校验）数据校验
 */
public class RcCommandDecoder {
    public static final String TAG = "RCCmdDecoder2";
    /**
     * Matched one byte per state: header[0] moves IDLE to GOT_HEADER_1, header[k] moves
     * GOT_HEADER_k to the next state, and header[14] moves GOT_HEADER_14 to GOT_FUN.
     */
    public final byte[] header = {0x66, 0x65, 0x6E, 0x67, 0x79, 0x69, 0x6E, 0x67, 0x64, 0x69, 0x61, 0x6E, 0x7A, 0x69, 0x3A};
    /**
     * Survives between decode calls, so a header or frame cut off at the end of one buffer resumes
     * with the next buffer.
     */
    public ParseState state = ParseState.RCCMD_PARSE_STATE_IDLE;
    /**
     * The longest frame is 15 header bytes, a function byte, a length byte, 255 data bytes and the
     * sum byte, 273 bytes in all, so 1024 leaves room. The same array is passed to onFrame for
     * every frame and overwritten afterward, so a listener that keeps frame bytes must copy them
     * during the callback.
     */
    public final byte[] frameBuffer = new byte[1024];
    /**
     * May be null; decode then still parses, and the frames and bypass data are dropped.
     */
    public DecodeListener listener = null;
    /**
     * needLen is the data length announced by the length byte (0 to 255); dataLen counts data
     * bytes received so far for the current frame.
     */
    private int needLen = 0;
    private int dataLen = 0;
    /**
     * Bytes held in frameBuffer, either the matched header prefix or the frame being built; reset
     * to 0 when a frame completes or a header match breaks.
     */
    private int frameLen = 0;

    /**
     * Handles each byte once against the current state. When a listener is set, onBypassData is
     * called exactly once per call, with length 0 if every byte belonged to a frame or data is
     * empty. onFrame may fire zero or more times.
     */
    public void decode(byte[] data) {
        // Bypass output can hold every byte of data plus header bytes buffered by an earlier call
        // that get flushed when the match breaks. Example: a call ends in GOT_HEADER_3 with
        // frameLen 3 and the next call passes 10 bytes, giving 13 slots. If the first new byte
        // breaks the match, 3 old bytes, that byte and 9 more become bypass data, exactly 13.
        byte[] otherData = new byte[data.length + frameLen];
        int otherDataIndex = 0;
        for (byte item : data) {
            switch (state) {
                // Any byte other than the first header byte passes straight to bypass output.
                case RCCMD_PARSE_STATE_IDLE:
                    if (item == header[0]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_1;
                        frameBuffer[frameLen++] = item;
                    } else {
                        otherData[otherDataIndex++] = item;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_1:
                    if (item == header[1]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_2;
                        frameBuffer[frameLen++] = item;
                    } else {
                        // On a mismatch the buffered header prefix is released as ordinary data,
                        // in order, ahead of the mismatching byte itself.
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                        if (item == header[0]) {
                            // The mismatching byte may begin the real header, so it starts a frame.
                            otherDataIndex--;
                            frameBuffer[frameLen++] = item;
                            state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_1;
                        }
                    }
                    break;
                // From this state on, a mismatching byte always goes to bypass output and parsing
                // restarts from IDLE at the next byte, even when that byte equals header[0].
                case RCCMD_PARSE_STATE_GOT_HEADER_2:
                    if (item == header[2]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_3;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        // Logs the state where matching broke, then the offending byte as a signed
                        // number and the whole call's data decoded with the platform default
                        // charset.
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_3:
                    if (item == header[3]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_4;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_4:
                    if (item == header[4]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_5;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_5:
                    if (item == header[5]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_6;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_6:
                    if (item == header[6]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_7;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_7:
                    if (item == header[7]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_8;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_8:
                    if (item == header[8]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_9;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_9:
                    if (item == header[9]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_10;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_10:
                    if (item == header[10]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_11;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_11:
                    if (item == header[11]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_12;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_12:
                    if (item == header[12]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_13;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_13:
                    if (item == header[13]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_14;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_14:
                    if (item == header[14]) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_FUN;
                        frameBuffer[frameLen++] = item;
                    } else {
                        System.arraycopy(frameBuffer, 0, otherData, otherDataIndex, frameLen);
                        otherDataIndex = otherDataIndex + frameLen;
                        otherData[otherDataIndex++] = item;
                        frameLen = 0;
                        Log.e(TAG, "打断：" + state);
                        Log.e(TAG, "打断：" + item + "," + new String(data));
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                // Reaching GOT_FUN means all 15 header bytes matched; this byte is stored as the
                // function code without any check.
                case RCCMD_PARSE_STATE_GOT_FUN:
                    frameBuffer[frameLen++] = item;
                    state = ParseState.RCCMD_PARSE_STATE_GOT_LEN;
                    break;
                case RCCMD_PARSE_STATE_GOT_LEN:
                    frameBuffer[frameLen++] = item;
                    dataLen = 0;
                    // Masking reads the length byte as unsigned, so 0x80 gives 128 rather than
                    // -128 and the range is 0 to 255.
                    needLen = item & 0xff;
                    // A zero length skips the data state, so the next byte is taken as the sum
                    // byte. Example: a length byte of 3 stores the next 3 bytes in GOT_DATA, and
                    // the fourth goes to GOT_SUM.
                    if (needLen > 0) state = ParseState.RCCMD_PARSE_STATE_GOT_DATA;
                    else state = ParseState.RCCMD_PARSE_STATE_GOT_SUM;
                    break;
                case RCCMD_PARSE_STATE_GOT_DATA:
                    frameBuffer[frameLen++] = item;
                    dataLen++;
                    if (dataLen == needLen) state = ParseState.RCCMD_PARSE_STATE_GOT_SUM;
                    break;
                // The sum byte is stored at index frameLen without incrementing it, so onFrame's
                // len covers header, function, length and data bytes, and the sum sits at
                // data[len]. Example: 3 data bytes give len 15 + 1 + 1 + 3 = 20, with the sum at
                // index 20.
                case RCCMD_PARSE_STATE_GOT_SUM:
                    frameBuffer[frameLen] = item;
                    // A local copy ensures that a setListener call on another thread cannot null
                    // the field between the check and the call.
                    DecodeListener listener = this.listener;
                    if (listener != null) listener.onFrame(frameBuffer, frameLen);
                    // Resetting frameLen lets the next frame overwrite frameBuffer from index 0.
                    frameLen = 0;
                    state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    break;
            }
        }
        DecodeListener listener = this.listener;
        // otherDataIndex is the count of bypass bytes; slots past it in otherData stay zero.
        if (listener != null) listener.onBypassData(otherData, otherDataIndex);
    }

    public DecodeListener getListener() {
        return listener;
    }

    /**
     * Replaces the callback target; null stops delivery but does not change parsing.
     */
    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks run on the thread that calls decode. Bypass data is delivered once after all
     * frames found in that call, so bypass bytes that came before a frame still arrive after that
     * frame's onFrame.
     */
    public interface DecodeListener {
        /**
         * data is the shared frameBuffer, and len counts the frame's bytes before its sum byte.
         */
        void onFrame(byte[] data, int len);

        /**
         * data is a new array for each decode call; only the first len bytes are meaningful.
         */
        void onBypassData(byte[] data, int len);
    }

    /**
     * Declared in stream order: fifteen header states from IDLE through GOT_HEADER_14, each
     * expecting one header byte, then one state each for the function, length, data and sum bytes.
     */
    public enum ParseState {
        RCCMD_PARSE_STATE_IDLE,
        RCCMD_PARSE_STATE_GOT_HEADER_1,
        RCCMD_PARSE_STATE_GOT_HEADER_2,
        RCCMD_PARSE_STATE_GOT_HEADER_3,
        RCCMD_PARSE_STATE_GOT_HEADER_4,
        RCCMD_PARSE_STATE_GOT_HEADER_5,
        RCCMD_PARSE_STATE_GOT_HEADER_6,
        RCCMD_PARSE_STATE_GOT_HEADER_7,
        RCCMD_PARSE_STATE_GOT_HEADER_8,
        RCCMD_PARSE_STATE_GOT_HEADER_9,
        RCCMD_PARSE_STATE_GOT_HEADER_10,
        RCCMD_PARSE_STATE_GOT_HEADER_11,
        RCCMD_PARSE_STATE_GOT_HEADER_12,
        RCCMD_PARSE_STATE_GOT_HEADER_13,
        RCCMD_PARSE_STATE_GOT_HEADER_14,
        RCCMD_PARSE_STATE_GOT_FUN,
        RCCMD_PARSE_STATE_GOT_LEN,
        RCCMD_PARSE_STATE_GOT_DATA,
        RCCMD_PARSE_STATE_GOT_SUM
    }
}
