package a.b.c.a;

import android.app.FragmentTransaction;

/**
 * Stand-in for the support library's FragmentTransaction under its ProGuard name: it wraps the
 * framework's android.app.FragmentTransaction. b = add, d = commit, e = commitAllowingStateLoss,
 * f = hide, h = show.
 */
public class q {
    private final FragmentTransaction transaction;

    q(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public q b(int containerViewId, g fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public int d() {
        return transaction.commit();
    }

    public int e() {
        return transaction.commitAllowingStateLoss();
    }

    public q f(g fragment) {
        transaction.hide(fragment);
        return this;
    }

    public q h(g fragment) {
        transaction.show(fragment);
        return this;
    }
}
