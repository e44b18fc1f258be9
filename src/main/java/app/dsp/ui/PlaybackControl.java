package app.dsp.ui;

/**
 * Receives the transport, USB and volume commands from the player screen.
 */
public interface PlaybackControl {
    void resumeUsb();

    void seekUsb(int i);

    void sendTransportCommand(int i);

    void setUsbLoopMode(int i);

    void setVolume(int i);

    void stopUsb();
}
