/*
 * Tracks a value, a value to be written, pending read and write flags and a tick counter, all
 * behind instance-synchronized accessors. tickAndCheck yields false once per 60 calls until
 * resetTick restarts the count.
 */
package com.bravevel.ads_psd8.service;

public class TimeoutState {
    private int value;
    private int writeValue;
    private boolean readPending;
    private boolean writePending;
    private int tick;

    {
        value = 0;
        writeValue = 0;
        readPending = false;
        writePending = false;
        tick = 0;
    }

    /**
     * 计数加一，满60次时清零并返回false
     */
    public synchronized boolean tickAndCheck() {
        // Calls 1 to 59 leave tick at 1..59 and return true; the 60th wraps it to 0 and returns
        // false, after which counting starts again.
        tick = ++tick >= 60 ? tick = 0 : tick;
        return tick != 0;
    }

    public synchronized void resetTick() {
        tick = 0;
    }

    public synchronized boolean isReadPending() {
        return readPending;
    }

    public synchronized boolean isWritePending() {
        return writePending;
    }

    public synchronized int getValue() {
        return value;
    }

    public synchronized int getWriteValue() {
        return writeValue;
    }

    public synchronized void setValue(int value) {
        this.value = value;
    }

    public synchronized void setWriteValue(int writeValue) {
        this.writeValue = writeValue;
    }

    public synchronized void setReadPending(boolean readPending) {
        this.readPending = readPending;
    }

    public synchronized void setWritePending(boolean writePending) {
        this.writePending = writePending;
    }
}
