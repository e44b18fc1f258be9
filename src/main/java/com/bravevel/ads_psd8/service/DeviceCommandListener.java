package com.bravevel.ads_psd8.service;

/**
 * 事件回调
 */
public interface DeviceCommandListener {
    /**
     * There are no default methods, so every implementer must handle all events. None return a
     * value, so no result goes back through these calls.
     */
    void onIdle();
    void onDeviceDisconnected();
    void onVolumeChanged(int i);
    void onMusicPlayerReloadOver();
    void onDataReceived(char[] chs);
    void onCallModeOk();
    void onTrackCluster(int i);
    void onReloadSuccess();
    void onTrackIndexUpdate(int i);
    void onStateNotice();
    void onMusicPlayerFolderID3Update();
    void onReloading();
    void onReloadProgress(int i);
    void onBTScanOver();
    void onBTScanUpdate(String text);
    void onStatusNotice();
    void onDeviceConnectFail();
    void onDeviceConnecting();
    void onMusicPlayerTrackID3Update();
    void onTrackModeUpdate(int i1, int i2);
    void onFolderUpdate(int i);
    void onDSPDownloadSuccess();
    void onDSPDownloading();
    void onCurrentTimeUpdate(int i1, int i2);
    void onRepeatModeUpdate(int i1, int i2);
    void onTrackNumbersUpdate(int i1, int i2);
    void onTotalTimeUpdate(int i1, int i2);
    void onDeviceConnected();
}
