/*
 * Holds three flags, a tick counter and a fixed 14-character name, with every accessor
 * synchronized on the instance. The counter gives a periodic false from tickAndCheck, which
 * resetTick restarts.
 */
package com.bravevel.ads_psd8.service;

public class CharBufferState {
    private boolean flagB;
    private boolean flagC;
    private boolean flagD;
    private int tick;
    private char name[];

    {
        flagB = false;
        flagC = false;
        flagD = false;
        tick = 0;
        name = new char[14];
    }

    /**
     * 计数加一，满20次时清零并返回false
     */
    public synchronized boolean tickAndCheck() {
        // Pre-increments, then wraps: calls 1 to 19 leave tick at 1..19 and return true, and the
        // 20th sets it to 0 and returns false.
        tick = ++tick >= 20 ? tick = 0 : tick;
        return tick != 0;
    }

    public synchronized void resetTick() {
        tick = 0;
    }

    public synchronized boolean isFlagD() {
        return flagD;
    }

    public synchronized char[] getName() {
        return name;
    }

    public synchronized boolean isFlagB() {
        return flagB;
    }

    public synchronized boolean isFlagC() {
        return flagC;
    }

    public synchronized void setFlagD(boolean flagD) {
        this.flagD = flagD;
    }

    public synchronized void setName(char[] chs) {
        // Fills with spaces first, so a short input such as "abc" becomes abc followed by 11
        // spaces; longer input is cut to 14 characters.
        for (int i = 0; i < 14; ++i) {
            this.name[i] = ' ';
        }
        if (chs.length < 14) {
            System.arraycopy(chs, 0, this.name, 0, chs.length);
        } else {
            System.arraycopy(chs, 0, this.name, 0, 14);
        }
    }

    public synchronized void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public synchronized void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }
}
