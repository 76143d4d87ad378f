/*
 * Each instance holds one MessageDigest, so successive Update calls hash their bytes as one stream
 * until Final.
 */
package net.telvelin.forcelink.mobile.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Incremental MD5 digest: Update with data, Final for the 16-byte hash, asHex for its lowercase hex text.
public class MD5 {

    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must support MD5, so this is rethrown unchecked instead of making
            // callers catch it.
            throw new IllegalStateException(e);
        }
    }

    public void Update(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        digest.update(b, 0, b.length);
    }

    public void Update(byte[] buf, int off, int len) {
        digest.update(buf, off, len);
    }

    public byte[] Final() {
        // digest() resets the instance, so the next Update starts a fresh hash.
        return digest.digest();
    }

    public static String asHex(byte[] hash) {
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // & 0xf drops sign extension; byte -1 (0xff) yields "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
