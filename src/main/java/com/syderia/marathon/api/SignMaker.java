/*
 * getSign is the only operation. The map passed to the constructor is held by reference, so
 * entries changed after construction change the sign.
 */
package com.syderia.marathon.api;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs a POST's form parameters for the app's server: the lower-case hex MD5 of
 * "k1=v1&k2=v2&...&key=SECRET", the keys in TreeMap (sorted) order.
 */
public class SignMaker {
    public static final String SECRET = "marathon-app-secret";
    private final TreeMap<String, String> params;

    public SignMaker(TreeMap<String, String> params) {
        this.params = params;
    }

    public String getSign() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Values are appended raw, with no URL encoding, and a null value appears as the text
            // "null". Each pair ends with '&', so "key=" follows directly: {a=1, b=2} gives
            // "a=1&b=2&key=" and then the secret.
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        sb.append("key=").append(SECRET);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 stops negative bytes from printing sign-extended, and %02x
                // pads each byte to exactly two characters, 32 in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this only satisfies the checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
