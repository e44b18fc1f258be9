/*
 * Describes one folder of a music track list: its cluster number, the range and count of its
 * tracks in the track list, its name text and two flags. Every accessor is synchronized on the
 * instance, and FolderStore saves and restores all seven fields by folder number.
 */
package com.bravevel.ads_psd8.service;

import java.io.UnsupportedEncodingException;

public class FolderInfo {
    /**
     * 文件夹的簇号
     */
    private int folderCluster;
    /**
     * 文件夹下，首歌曲在曲目列表的位置
     */
    private int trackStartIndex;
    /**
     * 文件夹的末歌曲在曲目列表的位置
     */
    private int trackEndIndex;
    /**
     * 文件夹下，歌曲数量
     */
    private int trackNum;

    /**
     * Stays null until one of the two setters assigns it, since the initializer leaves it out.
     */
    private String folderString;

    private boolean isChecked;

    private boolean isListed;

    {
        folderCluster = 0;
        trackStartIndex = 0;
        trackEndIndex = 0;
        trackNum = 0;
        isChecked = false;
        isListed = false;
    }

    public synchronized boolean isChecked() {
        return isChecked;
    }

    public synchronized int getFolderCluster() {
        return folderCluster;
    }

    public synchronized String getFolderString() {
        return folderString;
    }

    public synchronized boolean isListed() {
        return isListed;
    }

    public synchronized int getTrackEndIndex() {
        return trackEndIndex;
    }

    public synchronized int getTrackNum() {
        return trackNum;
    }

    public synchronized int getTrackStartIndex() {
        return trackStartIndex;
    }

    public synchronized void setChecked(boolean checked) {
        isChecked = checked;
    }

    public synchronized void setFolderCluster(int cluster) {
        this.folderCluster = cluster;
    }

    public synchronized void setFolderStringFromBytes(byte[] bytes, int offset, int length) {
        try {
            // Java's "Unicode" charset decodes UTF-16, using a leading byte-order mark if present
            // and big-endian otherwise, so bytes FE FF 00 41 give "A"; length should be even, as
            // each character takes two bytes.
            folderString = new String(bytes, offset, length, "Unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public synchronized void setListed(boolean listed) {
        isListed = listed;
    }

    public synchronized void setFolderString(String folderString) {
        this.folderString = folderString;
    }

    public synchronized void setTrackEndIndex(int trackEndIndex) {
        this.trackEndIndex = trackEndIndex;
    }

    public synchronized void setTrackNum(int trackNum) {
        this.trackNum = trackNum;
    }

    public synchronized void setTrackStartIndex(int trackStartIndex) {
        this.trackStartIndex = trackStartIndex;
    }
}
