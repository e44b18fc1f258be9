/*
 * Changes a volume level by one per step while a press lasts: startStepping steps once and posts
 * repeater, which steps and re-posts itself on the main looper until stopStepping removes it. Each
 * step reports the value to the listener.
 */
package app.dsp.control;

import android.os.Handler;
import android.os.Looper;

/**
 * Steps a volume within min..max while a button is held: one step at once, then repeats after
 * 400 ms and every 100 ms until stopStepping.
 */
public class VolumeController {

    private static final int FIRST_REPEAT_DELAY = 400;
    private static final int REPEAT_DELAY = 100;

    private final int min;
    private final int max;
    private int value;

    // 0 up, 1 down
    private int direction;

    private VolumeListener listener;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable repeater = new Runnable() {
        @Override
        public void run() {
            step();

            handler.postDelayed(this, REPEAT_DELAY);
        }
    };

    public VolumeController(int min, int max) {
        this.min = min;
        this.max = max;
        this.value = min;
    }

    /**
     * Any direction but 0 steps down; the result clamps to min..max and is reported even when
     * unchanged, e.g. max stays max.
     */
    private void step() {
        if (direction == 0) {
            value = Math.min(value + 1, max);
        } else {
            value = Math.max(value - 1, min);
        }

        listener.onVolumeChange(value);
    }

    public void setListener(VolumeListener l) {
        listener = l;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void startStepping(int direction) {
        this.direction = direction;

        // Dropping a pending repeat first keeps two repeat chains from running at once.
        handler.removeCallbacks(repeater);

        step();

        handler.postDelayed(repeater, FIRST_REPEAT_DELAY);
    }

    public void stopStepping() {
        handler.removeCallbacks(repeater);
    }
}
