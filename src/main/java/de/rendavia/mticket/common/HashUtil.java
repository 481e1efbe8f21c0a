/*
 * Hashes text with SHA-256 and returns the 32-byte digest as 64 lower-case hex digits through
 * ConvertUtils.
 */
package de.rendavia.mticket.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    private HashUtil() {
    }

    /**
     * The SHA-256 hash of the text's UTF-8 bytes as lower-case hex digits.
     */
    public static String hash(final String text) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return ConvertUtils.convertByteArrayToHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to offer SHA-256, so this branch is not expected to run.
            // It is rethrown as an unchecked exception, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
