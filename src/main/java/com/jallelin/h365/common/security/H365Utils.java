/*
 * Computes a file's MD5 digest as a lowercase hex string, returning null when the file can't be
 * read or MD5 is unavailable.
 */
package com.jallelin.h365.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class H365Utils {
    public static String calculateMD5Value(String filepath) {
        byte[] buffer = new byte[16384];
        int length;
        try (FileInputStream fileInputStream = new FileInputStream(filepath)) {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Reads in 16 KiB chunks so the file is never held whole, stopping when read returns
            // -1 at end of file.
            while ((length = fileInputStream.read(buffer, 0, 16384)) > 0)
                messageDigest.update(buffer, 0, length);
            byte[] bytes = messageDigest.digest();
            return bytesToHexString(bytes);
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 255 maps the signed byte to 0–255, and one-digit results get a leading
            // zero. For example 0x0A becomes "0a", so MD5's 16 bytes give 32 characters.
            String s = Integer.toHexString(aByte & 255);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
