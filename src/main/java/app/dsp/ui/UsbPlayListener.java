package app.dsp.ui;

/**
 * Receives the requests of the USB list. Rows are folder positions in mode 0 and track positions
 * in mode 1.
 */
public interface UsbPlayListener {
    /**
     * Reports a touch on the list together with the mode it was showing.
     */
    void onUsbListTouch(int mode);

    /**
     * Asks to go back from a folder's tracks to the folder list.
     */
    void onUsbBack();

    void onUsbRowSelected(int row);

    /**
     * Asks to list the USB media again.
     */
    void onUsbRefresh();
}
