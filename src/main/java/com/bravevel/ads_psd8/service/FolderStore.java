/*
 * Persists FolderInfo objects through PrefsUtil in the "folder_data" store, one entry per field
 * under a key prefixed by the folder number, such as "3-trackNum" for folder 3. saveFolder writes
 * the seven keys that loadFolder reads back, and getFolderString reads just the name without
 * building a FolderInfo.
 */
package com.bravevel.ads_psd8.service;

import android.content.Context;

import app.dsp.core.util.PrefsUtil;

public class FolderStore {
    public static String getFolderString(Context context, int folderNum) {
        return (String) PrefsUtil.get(context, "folder_data", String.format("%d-folderString", folderNum), "");
    }

    public static FolderInfo loadFolder(Context context, int folderNum) {
        // Each missing entry falls back to its default (0, the empty string or false), so a folder
        // number that was never saved yields a folder with all counts zero.
        FolderInfo folderInfo = new FolderInfo();
        // The casts rely on each entry holding the type saveFolder wrote for that key.
        folderInfo.setFolderCluster((Integer) PrefsUtil.get(context, "folder_data", String.format("%d-folderCluster", folderNum), 0));
        folderInfo.setTrackStartIndex((Integer) PrefsUtil.get(context, "folder_data", String.format("%d-trackStartIndex", folderNum), 0));
        folderInfo.setTrackEndIndex((Integer) PrefsUtil.get(context, "folder_data", String.format("%d-trackEndIndex", folderNum), 0));
        folderInfo.setTrackNum((Integer) PrefsUtil.get(context, "folder_data", String.format("%d-trackNum", folderNum), 0));
        folderInfo.setFolderString((String) PrefsUtil.get(context, "folder_data", String.format("%d-folderString", folderNum), ""));
        folderInfo.setChecked((Boolean) PrefsUtil.get(context, "folder_data", String.format("%d-isChecked", folderNum), false));
        folderInfo.setListed((Boolean) PrefsUtil.get(context, "folder_data", String.format("%d-isListed", folderNum), false));
        return folderInfo;
    }

    public static void saveFolder(Context context, int folderNum, FolderInfo folderInfo) {
        // Keys must match those in loadFolder and getFolderString exactly, or saved values are not
        // found again.
        PrefsUtil.put(context, "folder_data", String.format("%d-folderCluster", folderNum), folderInfo.getFolderCluster());
        PrefsUtil.put(context, "folder_data", String.format("%d-trackStartIndex", folderNum), folderInfo.getTrackStartIndex());
        PrefsUtil.put(context, "folder_data", String.format("%d-trackEndIndex", folderNum), folderInfo.getTrackEndIndex());
        PrefsUtil.put(context, "folder_data", String.format("%d-trackNum", folderNum), folderInfo.getTrackNum());
        PrefsUtil.put(context, "folder_data", String.format("%d-folderString", folderNum), folderInfo.getFolderString());
        PrefsUtil.put(context, "folder_data", String.format("%d-isChecked", folderNum), folderInfo.isChecked());
        PrefsUtil.put(context, "folder_data", String.format("%d-isListed", folderNum), folderInfo.isListed());
    }
}
