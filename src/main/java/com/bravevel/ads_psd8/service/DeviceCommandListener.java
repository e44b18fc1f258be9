/*
 * Declares the event callbacks a single listener must implement: connection progress and failure,
 * DSP download and reload progress, Bluetooth scan results, mode, volume and state notices, and
 * music playback updates for tracks, folders, ID3 data and play times. An implementer must supply
 * every method, even for events it ignores.
 */
package com.bravevel.ads_psd8.service;

/**
 * 事件回调
 */
public interface DeviceCommandListener {
    void onIdle();
    void onDeviceDisconnected();
    void onVolumeChanged(int value);
    void onMusicPlayerReloadOver();
    void onDataReceived(char[] name);
    void onCallModeOk();
    void onTrackCluster(int cluster);
    void onReloadSuccess();
    void onTrackIndexUpdate(int trackIndex);
    void onStateNotice();
    void onMusicPlayerFolderID3Update();
    void onReloading();
    void onReloadProgress(int progress);
    void onBTScanOver();
    void onBTScanUpdate(String address);
    void onStatusNotice();
    void onDeviceConnectFail();
    void onDeviceConnecting();
    void onMusicPlayerTrackID3Update();
    void onModeUpdate(int dspMode, int playMode);
    void onFolderUpdate(int folderIndex);
    void onDSPDownloadSuccess();
    void onDSPDownloading();
    void onCurrentTimeUpdate(int minute, int second);
    void onRepeatModeUpdate(int repeatMode, int trackForm);
    void onTrackNumbersUpdate(int trackIndex, int totalNumber);
    void onTotalTimeUpdate(int minute, int second);
    void onDeviceConnected();
}
