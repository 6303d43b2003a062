/*
 * Converts bytes to lowercase hex and back, two digits per byte with the high nibble first.
 * Decoding accepts either letter case and throws on an odd length or a non-hex character.
 */
package com.telrero.webview2usart.helper;

public class tohex
{
    private static final String DIGITS = "0123456789abcdef";

    public static String php_bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // & 0x0f drops the sign bits that >> copies in. For example, byte 0xab is -85, -85 >>
            // 4 is -6, and -6 & 0x0f is 10, which is 'a'.
            hex.append(DIGITS.charAt((b >> 4) & 0x0f)).append(DIGITS.charAt(b & 0x0f));
        }
        return hex.toString();
    }

    public static byte[] php_hex2bin(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length " + hex.length());
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i++) {
            int digit = DIGITS.indexOf(Character.toLowerCase(hex.charAt(i)));
            if (digit < 0) {
                throw new IllegalArgumentException("not a hex digit '" + hex.charAt(i) + "' at " + i);
            }
            // A new byte array starts at 0, so even indexes OR in the high nibble and odd ones the
            // low nibble: "aB" gives 0xa0, then 0xab.
            data[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
        }
        return data;
    }
}
