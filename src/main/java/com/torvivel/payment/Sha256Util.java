/*
 * Turns a string into the lowercase hex form of the SHA-256 digest of its UTF-8 bytes; KBZPay uses
 * it to hash the signature it sends.
 */
package com.torvivel.payment;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Sha256Util {

    public static String sha256 (String key) {
        return hexDigest(key, "SHA-256");
    }

    /**
     * Returns null for null or empty input, or when UTF-8 or the digest algorithm is unavailable.
     */
    private static String hexDigest (String key, String digestName) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(digestName);
            byte[] sha = digest.digest(key.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < sha.length; i++) {
                // Masking with 0xFF makes negative bytes positive, so byte -1 gives "ff".
                String hex = Integer.toHexString(0xFF & sha[i]);
                // Single hex digits are zero-padded, so 0x0a gives "0a" and a SHA-256 result is
                // always 64 characters.
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
