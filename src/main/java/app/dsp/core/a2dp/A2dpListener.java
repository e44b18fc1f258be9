/*
 * Told when the watched device's A2DP audio link connects or disconnects.
 */
package app.dsp.core.a2dp;

public interface A2dpListener {
    void onA2dpConnected();
    void onA2dpDisconnected();
}
