package com.bravelin.driver.rent.utils;

import java.security.MessageDigest;

public class MD5Encrypt {

    /**
     * Lowercase 32-digit hex MD5 of the text's bytes in the given charset.
     */
    public static String md5(String text, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
