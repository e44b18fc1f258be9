package app.dsp.core.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AppSetup {

    // MainActivity.onRequestPermissionsResult matches this request code.
    private static final int PERMISSION_REQUEST = 2560;

    /**
     * Asks, in one request, for the runtime permissions the app needs and does not have yet:
     * Bluetooth scan and connect (API 31+), fine location for scanning, phone state for calls and
     * external storage for local music. Before API 23 these are granted at install.
     */
    public static void setup(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return;

        List<String> wanted = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 31) {
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        wanted.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> missing = new ArrayList<>();

        for (String permission : wanted) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }
}
