package app.dsp.ui;

/**
 * Receives the state of the local audio player.
 */
public interface AudioPlayListener {
    void onAudioPlayStateChange(boolean playing);

    /**
     * The title is the file name without its extension.
     */
    void onAudioPlayId3Change(String id3);

    /**
     * Both values are whole seconds.
     */
    void onAudioPlayProgress(int position, int duration);

    /**
     * The folder is the name of the playing file's parent folder.
     */
    void onAudioPlayFolderChange(String folder);

    void onAudioPlayShuffleChange(boolean shuffle);

    /**
     * trackNow is 1-based, so the first of ten files reports 1 and 10.
     */
    void onAudioPlayTrackChange(int trackNow, int trackAll);

    /**
     * 0 repeats the whole list and 2 repeats one track.
     */
    void onAudioPlayLoopChange(int loopMode);

    void onAudioPlayUpdate(int first, int second, int third);
}
