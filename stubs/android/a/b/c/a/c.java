package a.b.c.a;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's DialogFragment under a ProGuard name: it hands on to the
 * framework's android.app.DialogFragment. b1 = dismiss, g1 = setCancelable, i1 = show,
 * F = isAdded, with the same S / W / Z / w bridges as g.
 */
public class c extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        S(savedInstanceState);
    }

    public void S(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return W(inflater, container, savedInstanceState);
    }

    public View W(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onDestroy() {
        Z();
    }

    public void Z() {
        super.onDestroy();
    }

    public Resources w() {
        return getResources();
    }

    public boolean F() {
        return isAdded();
    }

    public void b1() {
        dismissAllowingStateLoss();
    }

    public void g1(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void i1(m manager, String tag) {
        show(manager.manager, tag);
    }
}
