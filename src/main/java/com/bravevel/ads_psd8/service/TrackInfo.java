/*
 * Describes one track: its cluster number, the index of its folder in the folder list, its name
 * text and a checked flag. Accessors are synchronized on the instance, and TrackStore saves and
 * restores all four fields by track number.
 */
package com.bravevel.ads_psd8.service;

import java.io.UnsupportedEncodingException;

public class TrackInfo {
    /**
     * 曲目的簇号
     */
    private int trackCluster;
    /**
     * 所属文件夹在文件夹列表的位置
     */
    private int folderIndex;
    /**
     * Null until a setter assigns it.
     */
    private String trackString;
    private boolean isChecked;

    {
        trackCluster = 0;
        folderIndex = 0;
        isChecked = false;
    }

    public synchronized boolean isChecked() {
        return isChecked;
    }

    public synchronized int getFolderIndex() {
        return folderIndex;
    }

    public synchronized int getTrackCluster() {
        return trackCluster;
    }

    public synchronized String getTrackString() {
        return trackString;
    }

    public synchronized void setChecked(boolean isCached) {
        this.isChecked = isCached;
    }

    public synchronized void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public synchronized void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    public synchronized void setTrackCluster(int cluster) {
        this.trackCluster = cluster;
    }

    public synchronized void setTrackStringFromBytes(byte[] bytes, int offset, int length) {
        try {
            // Decodes UTF-16, honouring a byte-order mark and otherwise reading big-endian; length
            // should be even, as each character takes two bytes.
            this.trackString = new String(bytes, offset, length, "Unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
