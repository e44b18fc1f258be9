package a.b.c.a;

import android.app.FragmentManager;

/**
 * Stand-in for the support library's FragmentManager under a ProGuard name: it wraps the
 * framework's android.app.FragmentManager. a = beginTransaction.
 */
public class m {
    final FragmentManager manager;

    public m(FragmentManager manager) {
        this.manager = manager;
    }

    public q a() {
        return new q(manager.beginTransaction());
    }
}
