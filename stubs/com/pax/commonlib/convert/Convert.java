/*
 * Stand-in for PAX's USB library (com.pax.commonlib), which no registry serves: written from
 * TrnManager's calls alone, with only the members it calls.
 */
package com.pax.commonlib.convert;

public class Convert {
    /**
     * Each byte as two uppercase hex digits; null gives null.
     */
    public static String bcd2Str(byte[] data) {
        if (data == null)
            return null;
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
            hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
}
