package com.google.android.vending.licensing.util;

/**
 * Stand-in for the licensing library's Base64 (not the real one): it decodes nothing and always
 * throws, so the licence check reports its decoding failure and stays in force.
 */
public class Base64 {
    public static byte[] decode(String source) throws Base64DecoderException {
        throw new Base64DecoderException("stand-in: decodes nothing");
    }
}
