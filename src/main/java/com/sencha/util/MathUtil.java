/*
 * Finds the largest of three ints by nesting two Math.max calls.
 */
package com.sencha.util;

public final class MathUtil {
    public static int max(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    private MathUtil() {
    }
}
