package com.bravevel.ads_psd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amplifier.Amplifier;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.dsp.core.params.DspParams;
import app.dsp.core.util.VolumeCodec;

import com.bravevel.ads_psd8s.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Connecting to the amplifier, through MainActivity's title bar. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * True while a fragment with this tag is in the manager; a dismissed dialog gives null and so
     * false.
     */
    private boolean shown(String tag) {
        return host.dialog(tag) != null;
    }

    @Test
    public void startsWithTheTitleBarAndTheDspPageShown() {
        // The DSP page is shown once BTService is bound; the music page stays hidden.
        assertTrue(host.view(R.id.btn_dev_connect).isShown());
        assertTrue(host.view(R.id.layout_dsp_mode_1).isShown());
        assertFalse(host.view(R.id.btn_play_pause).isShown());
        // The toggle starts unchecked: nothing connects until it is clicked, even with Bluetooth
        // on.
        assertFalse(host.connected());
    }

    @Test
    public void connectsThroughTheDeviceListAndShowsTheAmplifiersState() {
        Amplifier amp = host.amp;
        amp.input = 4;
        amp.mode = 6;
        amp.setPage(DspParams.addrB[0], VolumeCodec.encode(false, 40 + 25));
        amp.latencyMs = 400;

        // With no saved address, the click opens the device list rather than connecting.
        host.click(R.id.btn_dev_connect);
        assertFalse(host.connected());
        assertTrue(shown("device_list_dialog"));
        ListView devices = host.dialog("device_list_dialog").getView().findViewById(R.id.lv_devices);
        // The list fills from the app's own threads, so the test waits up to 2 s instead of
        // reading it at once.
        assertTrue(host.runUntil(() -> devices.getCount() > 0, 2000));
        assertTrue(devices.getItemAtPosition(0).toString().contains(Amplifier.ADDRESS));

        // A row view is made from the adapter to pass to the click, since the list's own child
        // views may not exist here.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // Runs the posted work, so the list's dismissal and the toast are visible to the next
        // checks.
        host.idle();
        assertFalse(shown("device_list_dialog"));
        assertTrue(ShadowToast.showedToast(host.string(R.string.dev_connecting)));
        assertTrue(shown("loading_dialog"));

        // The pages are read back behind the loading dialog, which shows the progress.
        assertTrue(host.runUntil(() -> shown("loading_dialog")
                && host.dialog("loading_dialog").getView().findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE, 5000));
        assertTrue(ShadowToast.showedToast(host.string(R.string.dev_connect_ok)));
        assertTrue(ShadowToast.showedToast(host.string(R.string.reloading)));

        // Connected means the toggle was checked. The idle after it lets the loading dialog's
        // dismissal run before it is checked.
        assertTrue(host.runUntil(host::connected, 5000));
        host.idle();
        assertFalse(shown("loading_dialog"));
        assertTrue(amp.count(0x00) > 0 && amp.count(0x06) > 0);
        // A completed connection stores the address in the preferences under app_data/bt_address.
        assertEquals(Amplifier.ADDRESS, host.savedAddress());

        // The DSP page shows the amplifier's input (Level-L), mode (6) and main volume (65 - 40).
        assertTrue(host.view(R.id.tv_tab_level_l).isShown());
        assertTrue(host.view(R.id.tv_tab_level_l).isSelected());
        assertFalse(host.view(R.id.tv_tab_level_h).isSelected());
        assertTrue(host.view(R.id.layout_dsp_mode_6).isSelected());
        assertFalse(host.view(R.id.layout_dsp_mode_1).isSelected());
        assertEquals(host.string(R.string.main_vol) + "25", ((TextView) host.view(R.id.tv_vol_main)).getText().toString());
        assertEquals("25", ((TextView) host.view(R.id.tv_knob_value)).getText().toString());
    }

    @Test
    public void connectsToTheSavedAddressWithoutTheList() {
        // With an address saved, the click skips the list and starts an LE scan at once, seen here
        // as a registered scan callback.
        host.saveAddress(Amplifier.ADDRESS);
        host.click(R.id.btn_dev_connect);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shown("loading_dialog"));

        // A one-element array lets the lambda record whether the list appeared at any poll, not
        // only at the last one.
        boolean[] listShown = {false};
        assertTrue(host.runUntil(() -> {
            listShown[0] |= shown("device_list_dialog");
            return host.connected();
        }, 8000));
        assertFalse(listShown[0]);
        assertTrue(host.amp.linked());
        assertTrue(host.amp.count(0x00) > 0);
    }

    @Test
    public void aWrongIdFailsTheConnection() {
        host.amp.id = 0x1071;
        host.saveAddress(Amplifier.ADDRESS);
        host.click(R.id.btn_dev_connect);

        String fail = host.string(R.string.dev_connect_fail);
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(fail), 5000));
        // 300 ms more lets the app finish its work after the toast before the state is read.
        host.run(300);
        assertTrue(host.amp.count(0x00) > 0);
        assertFalse(host.connected());
        assertFalse(host.amp.linked());
        // No dialog is left over from the failed attempt.
        assertFalse(shown("loading_dialog") || shown("device_list_dialog") || shown("message_dialog"));
    }

    @Test
    public void theToggleOffDisconnects() {
        assertTrue(host.connect());

        // A click on the checked toggle disconnects at once; the toast is already there after the
        // click's idle.
        host.click(R.id.btn_dev_connect);
        assertEquals(host.string(R.string.dev_disconnected), host.toast());
        assertFalse(host.connected());
        assertFalse(host.amp.linked());

        int frames = host.amp.frames().size();
        host.run(1000);
        assertEquals(frames, host.amp.frames().size());
        assertFalse(host.connected());
    }

    @Test
    public void eachDroppedLinkIsReconnectedWithOneWritingThread() {
        assertTrue(host.connect());
        // Three drops in a row: within 8 s each one must bring a new 0x00 count, a live link and
        // no loading dialog.
        for (int drop = 1; drop <= 3; drop++) {
            int checks = host.amp.count(0x00);
            host.amp.drop();
            assertTrue("drop " + drop, host.runUntil(() -> host.amp.count(0x00) > checks && host.amp.linked()
                    && !shown("loading_dialog"), 8000));
            assertTrue(host.connected());
            // Counting live threads whose class ends in BTService$WriteThread checks that
            // reconnecting leaves exactly one writer, not one per drop.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.isAlive() && t.getClass().getName().endsWith("BTService$WriteThread")).count());
        }
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        host.setBluetooth(false);
        host.click(R.id.btn_dev_connect);

        // The app asks for ACTION_REQUEST_ENABLE with request code 1. Robolectric records the
        // request instead of starting it.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // Feeding back RESULT_CANCELED stands for the user refusing. The app then toasts
        // bt_open_fail and opens no device list.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals(host.string(R.string.bt_open_fail), host.toast());
        assertFalse(host.connected());
        assertNull(host.dialog("device_list_dialog"));
    }
}
