/*
 * Receives the address of the device tapped in DeviceListDialog.
 */
package app.dsp.core.dialog;

public interface DeviceListDialogListener {
    void onDeviceSelected(String address);
}
