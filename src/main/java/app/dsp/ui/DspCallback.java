/*
 * Callbacks through which the DSP screen reports chosen tabs, chosen modes and parameter writes.
 */
package app.dsp.ui;

public interface DspCallback {
    void onTabSelected(int tabId);
    void onModeSelected(int modeId);
    void setParam(int addr, int data);
}
