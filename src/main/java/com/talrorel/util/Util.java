package com.talrorel.util;

/**
 * Static string and byte helpers.
 */
public class Util {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null, an empty array or one holding only zeros. */
    public static boolean isEmpty(byte[] b) {
        // An array of zeros counts as empty, the same as null.
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                if (b[i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True for null, an empty array or one holding only zeros. */
    public static boolean isEmpty(int[] a) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String toHex(byte b) {
        // b >> 4 sign-extends, so the mask keeps only the high nibble. E.g. (byte) 0xAB gives
        // "AB".
        return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
    }

    public static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(toHex(b[i]));
        }
        return sb.toString();
    }

    public static byte[] toByteArrayFromHex(String hex) {
        // An odd length drops the last character, e.g. "1A2" gives one byte. A non-hex pair throws
        // NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Pairs above 7F wrap negative, e.g. "FF" gives -1.
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The bytes of the string in the platform charset, as new String(bytes) reads them back. */
    public static byte[] toByteArray(String s) {
        // The platform charset can differ between machines, and so can these bytes.
        return s.getBytes();
    }

    /** The text of a field as typed: trailing blanks and nulls removed. */
    public static String fieldText(String text) {
        int end = text.length();
        // Only the tail is trimmed. E.g. "a b \0 " gives "a b".
        while (end > 0 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\0')) {
            end--;
        }
        return text.substring(0, end);
    }
}
