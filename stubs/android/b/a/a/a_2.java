package b.a.a;

import android.app.Activity;

/**
 * Stand-in for the status-bar tint helper under its ProGuard name: b(true) turns the tint on and
 * c(colour resource) colours the status bar with it.
 */
public class a_2 {
    private final Activity activity;
    private boolean enabled;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    public void c(int colorRes) {
        if (enabled) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }
}
