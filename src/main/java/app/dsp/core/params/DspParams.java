package app.dsp.core.params;

public class DspParams {

    // Music-volume pages, all written with the same encoded value
    public static final int[] addrA = {0x0601, 0x0602};

    // Main-volume pages, all written with the same encoded value
    public static final int[] addrB = {0x0603, 0x0604};
}
