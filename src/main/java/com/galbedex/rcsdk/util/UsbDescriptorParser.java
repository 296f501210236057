/*
 * Splits a device's raw USB descriptor bytes into one array per descriptor, using each
 * descriptor's leading length byte to find the next one. Null raw data gives an empty list.
 */
package com.galbedex.rcsdk.util;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

public class UsbDescriptorParser {
    public static ArrayList<byte[]> parseDescriptors(UsbDeviceConnection connection) {
        ArrayList<byte[]> descriptors = new ArrayList<>();
        byte[] rawDescriptor = connection.getRawDescriptors();
        int index = 0;
        if (rawDescriptor != null) {
            // The loop stops at the end or at a zero length byte, since a zero length would never
            // advance index. A length that runs past the end is cut to the remaining bytes.
            while (index < rawDescriptor.length && (rawDescriptor[index] & 0xFF) != 0) {
                int length = rawDescriptor[index] & 0xFF;
                if (index + length > rawDescriptor.length) {
                    length = rawDescriptor.length - index;
                }
                byte[] descriptor = new byte[length];
                System.arraycopy(rawDescriptor, index, descriptor, 0, length);
                descriptors.add(descriptor);
                index += length;
            }
        }
        return descriptors;
    }
}
