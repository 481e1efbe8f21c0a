/*
 * Turns a byte array into lower-case hex text through ConvertUtils, giving the text "null" for a
 * null array.
 */
package de.rendavia.mticket.common;

public final class ByteUtils {

    private ByteUtils() {
    }

    public static String bytesToHex(final byte[] bytes) {
        return bytes == null ? "null" : ConvertUtils.convertByteArrayToHexString(bytes);
    }
}
