package a.b.c.a;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under its ProGuard name: it hands on to the
 * framework's android.app.Fragment. S = onCreate, W = onCreateView, Z = onDestroy,
 * w = getResources, l = the child fragment manager, F = isAdded.
 */
public class g extends Fragment {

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

    public m l() {
        return new m(getChildFragmentManager());
    }

    public boolean F() {
        return isAdded();
    }
}
