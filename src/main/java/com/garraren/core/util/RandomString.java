/*
 * Makes random strings of the constructor's length, each character drawn from 62 letters and
 * digits with SecureRandom. One char buffer is reused across calls, and each call overwrites it
 * fully before copying it into a new String.
 */
package com.garraren.core.util;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings of a fixed length.
 */
public class RandomString {

    private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final SecureRandom mRandom = new SecureRandom();
    private final char[] mBuffer;

    public RandomString(int length) {
        mBuffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < mBuffer.length; i++) {
            // nextInt(62) gives an index from 0 to 61, so every symbol is equally likely.
            mBuffer[i] = SYMBOLS.charAt(mRandom.nextInt(SYMBOLS.length()));
        }
        return new String(mBuffer);
    }
}
