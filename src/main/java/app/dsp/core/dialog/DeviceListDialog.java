/*
 * Scans for Bluetooth LE devices from onStart until onStop and lists each one found, its name over
 * its address or the address alone. Scan results are moved to the main looper, where addDevice
 * skips addresses already listed and keeps addresses index-aligned with deviceAdapter rows, so a
 * tapped row's position gives the address passed to the listener. The listener must be set before
 * a row is tapped.
 */
package app.dsp.core.dialog;

import android.app.DialogFragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravevel.ads_psd8s.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth LE devices found while the dialog is shown, each once, and reports the
 * address of the one tapped.
 */
@SuppressLint("MissingPermission")
public class DeviceListDialog extends DialogFragment {

    /**
     * Kept for the list adapter and for looking up the Bluetooth adapter on each scan start and
     * stop.
     */
    private Context context;

    private DeviceListDialogListener listener;

    // Row i of deviceAdapter shows the device with addresses[i].
    private List<String> addresses = new ArrayList<>();
    /**
     * Created in the constructor, so it outlives views and rows added before onCreateView appear
     * once the list is attached.
     */
    private ArrayAdapter<String> deviceAdapter;

    private Handler handler = new Handler(Looper.getMainLooper());

    // Scan results may come on a binder thread, so the list is changed on the main looper.
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes addresses directly because each row was added together with its
            // address.
            listener.onDeviceSelected(addresses.get(position));
        }
    };

    public DeviceListDialog(Context context) {
        this.context = context;

        deviceAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
    }

    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();

        // The scan may report the same device many times; only the first report adds a row.
        if (addresses.contains(address)) return;

        addresses.add(address);

        // Many LE devices advertise no name; those show the address alone.
        String name = device.getName();
        deviceAdapter.add(name != null ? name + "\n" + address : address);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar; the layout supplies the whole dialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_device_list, container, false);

        ListView deviceList = (ListView) v.findViewById(R.id.lv_devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(itemClickListener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        getBluetoothAdapter().startLeScan(scanCallback);
    }

    @Override
    public void onStop() {
        // Scanning runs only while the dialog is started; stopping with the same callback ends the
        // scan before the fragment goes away.
        getBluetoothAdapter().stopLeScan(scanCallback);

        super.onStop();
    }

    public void setListener(DeviceListDialogListener l) {
        listener = l;
    }
}
