/*
 * Turns bytes into lower-case hex text, two digits per byte; for example, {0x0a, 0x3f} gives
 * "0a3f".
 */
package de.rendavia.mticket.common;

public final class ConvertUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ConvertUtils() {
    }

    /**
     * Lower-case hex digits, two per byte.
     */
    public static String convertByteArrayToHexString(final byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because >> keeps the sign: for byte -1 (0xff) the shift gives -1,
            // and & 0x0f turns that into 15, the digit 'f'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
