/*
 * Packs two ints into one long, with the left int in the high 32 bits and the right int in the low
 * 32 bits, and splits them back.
 */
package com.velvevex.android.photos.utils;

public class Maths {
    public static int leftHalfOfLong(long combined) {
        return (int) (combined >> 32);
    }
    
    public static int rightHalfOfLong(long combined) {
        return (int) combined;
    }

    public static long combineIntsToLong(int leftHalf, int rightHalf) {
        long combined = leftHalf;
        combined = combined << 32;
        // The mask stops a negative right half from sign-extending over the left half: -1 becomes
        // 0xFFFFFFFF, not all ones.
        long right = rightHalf & 0xFFFFFFFFL;
        combined |= right;
        return combined;
    }
}
