package app.dsp.model;

public class TrackFormTable {

    /**
     * Track format codes sent in the high nibble of status byte 14, index-aligned with the
     * track_form string array: MP3, WMA, WAV, FLAC, APE.
     */
    public static final int[] codes = {0x10, 0x20, 0x30, 0x40, 0x50};
}
