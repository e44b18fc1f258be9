/*
 * Receives each integer knob value computed from a reported angle change.
 */
package app.dsp.ui;

public interface KnobListener {
    void onValueChanged(int value);
}
