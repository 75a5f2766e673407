/*
 * Measures elapsed milliseconds with the monotonic System.nanoTime clock. start resets the origin,
 * and getTime reads the live span while running and the frozen span after stop. Before any start,
 * getTime returns 0.
 */
package com.branelin.common.util;

import java.util.concurrent.TimeUnit;

public class Timer {

    private TimerState state = TimerState.STOPPED;
    private long startTime;
    private long stopTime;

    private enum TimerState {
        STARTED, STOPPED
    }

    public long getTime() {
        long time;

        if (this.state == TimerState.STARTED) {
            time = System.nanoTime();
        } else {
            time = this.stopTime;
        }
        return TimeUnit.MILLISECONDS.convert(time - this.startTime, TimeUnit.NANOSECONDS);
    }

    public void start() {
        this.startTime = System.nanoTime();
        this.state = TimerState.STARTED;
    }

    /**
     * Calling stop twice throws.
     */
    public void stop() {
        if (this.state != TimerState.STARTED) {
            throw new IllegalStateException("EventTimer was not started.");
        }
        this.state = TimerState.STOPPED;
        this.stopTime = System.nanoTime();
    }

}
