/*
 * Persists TrackInfo objects through PrefsUtil in the "track_data" store, with one key per field
 * prefixed by the track number, for example "12-folderIndex". saveTrack writes the four keys
 * loadTrack reads, and two helpers read single fields without building a TrackInfo.
 */
package com.bravevel.ads_psd8.service;

import android.content.Context;

import app.dsp.core.util.PrefsUtil;

public class TrackStore {
    public static int getFolderIndex(Context context, int trackNum) {
        // The cast unboxes the stored Integer; a missing entry gives folder index 0.
        return (int) PrefsUtil.get(context, "track_data", String.format("%d-folderIndex", trackNum), 0);
    }

    public static String getTrackString(Context context, int trackNum) {
        return (String) PrefsUtil.get(context, "track_data", String.format("%d-trackString", trackNum), "");
    }

    public static TrackInfo loadTrack(Context context, int trackNum) {
        // Missing entries take the defaults 0, the empty string or false, so a track number that
        // was never saved still yields a complete TrackInfo.
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.setTrackCluster((Integer) PrefsUtil.get(context, "track_data", String.format("%d-trackCluster", trackNum), 0));
        trackInfo.setFolderIndex((Integer) PrefsUtil.get(context, "track_data", String.format("%d-folderIndex", trackNum), 0));
        trackInfo.setTrackString((String) PrefsUtil.get(context, "track_data", String.format("%d-trackString", trackNum), ""));
        trackInfo.setChecked((Boolean) PrefsUtil.get(context, "track_data", String.format("%d-isChecked", trackNum), false));
        return trackInfo;
    }

    public static void saveTrack(Context context, int trackNum, TrackInfo trackInfo) {
        PrefsUtil.put(context, "track_data", String.format("%d-trackCluster", trackNum), trackInfo.getTrackCluster());
        PrefsUtil.put(context, "track_data", String.format("%d-folderIndex", trackNum), trackInfo.getFolderIndex());
        PrefsUtil.put(context, "track_data", String.format("%d-trackString", trackNum), trackInfo.getTrackString());
        PrefsUtil.put(context, "track_data", String.format("%d-isChecked", trackNum), trackInfo.isChecked());
    }
}
