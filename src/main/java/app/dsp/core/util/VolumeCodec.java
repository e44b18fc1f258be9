package app.dsp.core.util;

/**
 * The amplifier's volume page format: bit 7 is mute and bits 0..6 are the level.
 */
public class VolumeCodec {

    public static int encode(boolean mute, int level) {
        return (mute ? 0x80 : 0) | level;
    }

    public static int decode(int data) {
        return data & 0x7F;
    }
}
