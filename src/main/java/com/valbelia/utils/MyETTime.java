package com.valbelia.utils;

public class MyETTime {
    /**
     * Wall-clock time in milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
