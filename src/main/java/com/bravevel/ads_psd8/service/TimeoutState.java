package com.bravevel.ads_psd8.service;

/**
 * Every accessor is synchronized on the instance, so a thread always sees the latest value written
 * by another.
 */
public class TimeoutState {
    private int folderCluster;
    private int folderIndex;
    private boolean isPlaying;
    private boolean isPaused;
    private int tick;

    {
        folderCluster = 0;
        folderIndex = 0;
        isPlaying = false;
        isPaused = false;
        tick = 0;
    }

    /**
     * 计数加一，满60次时清零并返回false
     */
    public synchronized boolean tickAndCheck() {
        // Calls 1 to 59 after a reset return true. The 60th call wraps tick to 0 and returns
        // false, and then the count starts again.
        tick = ++tick >= 60 ? tick = 0 : tick;
        return tick != 0;
    }

    /**
     * Restarts the 60-call count, which delays the next false by a full cycle.
     */
    public synchronized void resetTick() {
        tick = 0;
    }

    public synchronized boolean isPlaying() {
        return isPlaying;
    }

    public synchronized boolean isPaused() {
        return isPaused;
    }

    public synchronized int getFolderCluster() {
        return folderCluster;
    }

    public synchronized int getFolderIndex() {
        return folderIndex;
    }

    public synchronized void setFolderCluster(int cluster) {
        this.folderCluster = cluster;
    }

    public synchronized void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public synchronized void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public synchronized void setPaused(boolean paused) {
        isPaused = paused;
    }
}
