/*
 * Callback for title bar toggle clicks, given the toggle's index and new checked state.
 */
package app.dsp.ui;

public interface TitleBarListener {
    void onTitleBarToggle(int index, boolean checked);
}
