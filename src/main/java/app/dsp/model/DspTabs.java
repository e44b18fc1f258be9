package app.dsp.model;

public class DspTabs {

    /**
     * Input ids of the DSP tabs, in tab order: BT, Level-H, Level-L, USB.
     */
    public static final int[] tabIds = {2, 3, 4, 7};
}
