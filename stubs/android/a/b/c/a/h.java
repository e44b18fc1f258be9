package a.b.c.a;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity under its ProGuard name: an Activity whose
 * e() is its fragment manager.
 */
public class h extends Activity {

    public m e() {
        return new m(getFragmentManager());
    }
}
