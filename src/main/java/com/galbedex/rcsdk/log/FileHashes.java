/*
 * Streams a file through MD5 in 8 KB chunks and returns the digest as lower-case hex, or null
 * after any exception.
 */
package com.galbedex.rcsdk.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 文件摘要工具类
 */
public class FileHashes {
    /**
     * 计算文件的MD5
     * @param file 文件
     * @return 32位小写十六进制字符串；读取失败返回null
     */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Signum 1 reads the 16 digest bytes as unsigned. %032x keeps leading zeros, so a
            // digest starting 0x0A gives "0a…" rather than "a…".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
