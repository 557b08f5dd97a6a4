package com.google.android.vending.licensing.util;

/** Stand-in for the licensing library's checked decoding exception (not the real one). */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
