/*
 * Shows short toasts with the context given at construction, so one helper serves many messages.
 */
package app.dsp.core.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void show(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
