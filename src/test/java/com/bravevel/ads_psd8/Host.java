package com.bravevel.ads_psd8;

import static org.robolectric.Shadows.shadowOf;

import amplifier.Amplifier;

import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import app.dsp.core.util.PrefsUtil;

import com.bravevel.ads_psd8.activity.MainActivity;
import com.bravevel.ads_psd8.music.AudioPlayService;
import com.bravevel.ads_psd8.service.BTService;
import com.bravevel.ads_psd8s.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, done as Android would do it, under Robolectric: Bluetooth on, the amplifier's
 * stand-in attached, BTService and AudioPlayService created and bound, MainActivity launched.
 * Create one in a test's setup and close it at its end.
 */
public final class Host {

    private static final long STEP_MS = 10;

    public final Amplifier amp;
    public final MainActivity activity;
    public final BTService btService;
    public final AudioPlayService audioService;

    private final ActivityController<MainActivity> activityController;
    private final ServiceController<BTService> btController;
    private final ServiceController<AudioPlayService> audioController;

    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        setBluetooth(true);
        amp = new Amplifier();
        btController = Robolectric.buildService(BTService.class).create();
        audioController = Robolectric.buildService(AudioPlayService.class).create();
        // Android calls onServiceDisconnected only when a service dies, not on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        btService = btController.get();
        audioService = audioController.get();
        for (Service s : new Service[]{btService, audioService}) {
            Intent intent = new Intent(app, s.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, s.getClass()), s.onBind(intent));
        }
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
    }

    /** Lets ms of real time pass for the app's threads while the main looper runs the same time. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) step();
    }

    /** Runs as run() does until the condition holds or maxMs have passed; returns the condition. */
    public boolean runUntil(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += STEP_MS) step();
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /** Runs what the main looper has due now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's view with this id (hidden fragments included). */
    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Clicks the activity's view with this id and runs what the click posted. */
    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The shown fragment (a dialog) with this tag, or null. */
    public Fragment dialog(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The text of the latest toast, or null. */
    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of a string resource. */
    public String string(int id) {
        return activity.getString(id);
    }

    /** Turns the Bluetooth adapter on or off. */
    public void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The device address the app has saved (its preferences), or null. */
    public String savedAddress() {
        return (String) PrefsUtil.get(RuntimeEnvironment.getApplication(), "app_data", "bt_address", (String) null);
    }

    /** Saves a device address as the app does after a connection. */
    public void saveAddress(String address) {
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "app_data", "bt_address", address);
    }

    /** True while the title bar's connect toggle is checked. */
    public boolean connected() {
        return ((ToggleButton) view(R.id.btn_dev_connect)).isChecked();
    }

    /** Connects as a returning user does (saved address, connect toggle); returns the toggle's state. */
    public boolean connect() {
        saveAddress(Amplifier.ADDRESS);
        click(R.id.btn_dev_connect);
        return runUntil(this::connected, 8000);
    }

    /** Ends the run: the activity destroyed, then the services, and the stand-in detached. */
    public void close() {
        activityController.pause().stop().destroy();
        btController.destroy();
        audioController.destroy();
        amp.detach();
    }
}
