/*
 * Formats bytes as uppercase hex text and parses it back. hexDump builds a view like "hexdump -C",
 * with 8 bytes per row and a column of printable characters. toHexString produces space-separated
 * pairs, and its int and short overloads go through toByteArray in big-endian order.
 * hexStringToBytes reverses toHexString, reading one pair every three characters through
 * hexCharValue.
 */
package com.galbedex.rcsdk.util;

import java.security.InvalidParameterException;

public class HexUtil {

    public static String hexDump(byte[] buf) {
        return hexDump(buf, 0, buf.length);
    }

    public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     *  Returns a pretty-printed hex dump of the provided buffer. Output appears
     *  similar to "hexdump -C".
     *
     *  @param  buf   buffer to dump
     *  @param  off   start offset into buffer
     *  @param  len   length of data to dump
     *  @return       string containing the hex dump
     */
    public static String hexDump(byte[] buf, int off, int len) {
        StringBuilder b;
        // last holds up to 8 bytes of the current row and c counts them, so the ASCII column can
        // be written once the row is full.
        byte last[], c;
        int i, j;

        b = new StringBuilder();

        c = 0;

        last = new byte[8];

        for (i = off; i < off + len; i++) {
            // A full row is flushed only when the next byte arrives, so the last row is left to
            // the padding and ASCII code after the loop.
            if (c == last.length) {
                for (j = 0; j < c; j++) {
                    // Only bytes strictly between space (0x20) and tilde (0x7E) print as
                    // themselves. All others, including negative bytes, show as a dot.
                    if (last[j] > ' ' && last[j] < '~') {
                        b.append(new String(last, j, 1));
                    } else {
                        b.append(".");
                    }
                }
                b.append("\n");
                c = 0;
            }

            last[c++] = buf[i];
            // The byte is sign-extended, but masking with 0xf still leaves only the high nibble,
            // so 0xA5 gives A and then 5.
            b.append(HEX_DIGITS[(buf[i] >>> 4) & 0xf]);
            b.append(HEX_DIGITS[buf[i] & 0xf]);
            b.append(" ");
        }

        // A short final row gets three spaces per missing byte so its ASCII column lines up. For
        // example, 3 bytes leave 5 gaps, which is 15 spaces, and len 0 writes 24 spaces.
        for (j = 0; j < last.length - c; j++) {
            b.append("   ");
        }

        for (j = 0; j < c; j++) {
            if (last[j] > ' ' && last[j] < '~') {
                b.append(new String(last, j, 1));
            } else {
                b.append(".");
            }
        }

        return b.toString();
    }

    public static String toHexString(byte b) {
        return toHexString(toByteArray(b));
    }

    public static String toHexString(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    public static String toHexString(byte[] array, int offset, int length) {
        // n bytes need 3n - 1 chars, because every byte but the last is followed by a space. For
        // example, 3 bytes give 8 chars, "01 A2 FF", and length 0 gives an empty string.
        char[] buf = new char[length > 0 ? length * 3 - 1 : 0];

        int bufIndex = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b;

            if (i > offset) buf[bufIndex++] = ' ';

            b = array[i];
            buf[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0xF];
            buf[bufIndex++] = HEX_DIGITS[ b        & 0xF];
        }

        return new String(buf);
    }

    public static String toHexString(int i) {
        return toHexString(toByteArray(i));
    }

    public static String toHexString(short s) {
        return toHexString(toByteArray(s));
    }

    public static byte[] toByteArray(byte b) {
        byte[] array = new byte[1];
        array[0] = b;
        return array;
    }

    /**
     * The most significant byte comes first, so 0x12345678 becomes 12 34 56 78.
     */
    public static byte[] toByteArray(int i) {
        byte[] array = new byte[4];

        array[3] = (byte) (i & 0xFF);
        array[2] = (byte) ((i >> 8) & 0xFF);
        array[1] = (byte) ((i >> 16) & 0xFF);
        array[0] = (byte) ((i >> 24) & 0xFF);

        return array;
    }

    public static byte[] toByteArray(short s) {
        byte[] array = new byte[2];
        array[1] = (byte) (s & 0xFF);
        array[0] = (byte) ((s >> 8) & 0xFF);
        return array;
    }

    /**
     * Accepts either case and throws InvalidParameterException for any other char.
     */
    public static int hexCharValue(char c) {
        if(c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if(c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }

        throw new InvalidParameterException("Invalid hex char '" + c + "'");
    }

    /***
     * Converts a hex string to a byte array.
     * @param str A hex string
     * @return byte array
     */
    public static byte[] hexStringToBytes(String str) {
        // Expects pairs separated by one character, as toHexString writes them. n pairs take 3n -
        // 1 chars, and (3n - 1 + 1) / 3 = n, so "0A FF" (length 5) gives 2 bytes. The separator
        // itself is never checked.
        byte[] bytes = new byte[(str.length() + 1) / 3];

        for (int i = 0; i < str.length(); i += 3) {
            bytes[i / 3] = (byte) ((hexCharValue(str.charAt(i)) << 4) | hexCharValue(str.charAt(i + 1)));
        }

        return bytes;
    }

}
