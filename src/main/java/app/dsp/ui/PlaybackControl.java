/*
 * Commands the music player screen sends to its host for USB playback, list navigation and volume.
 */
package app.dsp.ui;

public interface PlaybackControl {
    void showUsbFolders();

    void onPlayListItemSelected(int position);

    void sendTransportCommand(int command);

    void onPlayListItemTouch(int mode);

    void setVolume(int value);

    void refreshUsb();
}
