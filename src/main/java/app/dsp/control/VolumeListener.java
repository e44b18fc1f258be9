/*
 * Receives each volume value a VolumeController step produces.
 */
package app.dsp.control;

public interface VolumeListener {
    void onVolumeChange(int value);
}
