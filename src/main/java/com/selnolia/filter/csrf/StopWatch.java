/*
 * Measures elapsed wall-clock milliseconds: construction or reset records the start time, and each
 * end call returns the time since the last reset.
 */
package com.selnolia.filter.csrf;

public class StopWatch {
    private long startTime;
    private long endTime;
    private long delta;

    public StopWatch() {
        reset();
    }

    public void reset() {
        startTime = System.currentTimeMillis();
        endTime = startTime;
        delta = 0L;
    }

    public long end() {
        endTime = System.currentTimeMillis();
        delta = endTime - startTime;
        return delta;
    }
}
