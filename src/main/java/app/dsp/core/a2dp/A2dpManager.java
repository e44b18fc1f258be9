package app.dsp.core.a2dp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Reports the A2DP connection state changes of one device, the one given to setAddress.
 */
public class A2dpManager {

    private Context context;
    private A2dpListener listener;
    private String address;
    private boolean registered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Other devices' audio connections are ignored.
            if (!device.getAddress().equals(address)) return;

            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

            if (state == BluetoothProfile.STATE_CONNECTED) {
                listener.onA2dpConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onA2dpDisconnected();
            }
        }
    };

    public A2dpManager(Context context) {
        this.context = context;
    }

    public void setListener(A2dpListener l) {
        listener = l;
    }

    /**
     * Starts listening for this device, replacing any earlier registration.
     */
    public void setAddress(String address) {
        release();

        this.address = address;

        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        // The state broadcast comes from the system, so the receiver must be exported.
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        registered = true;
    }

    /**
     * Stops listening. Does nothing when not listening.
     */
    public void release() {
        if (registered) {
            context.unregisterReceiver(receiver);

            registered = false;
        }
    }
}
