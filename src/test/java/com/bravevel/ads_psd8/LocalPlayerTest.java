/*
 * Covers the music page's local player, its reaction to the Bluetooth audio state, the storage
 * permission result, and the back and volume keys. Each test first creates files under Music/Rock
 * and registers their durations with ShadowMediaPlayer, then builds Host, so the app finds the
 * files when it starts; tearDown closes that Host. Playback time moves by idling the main looper
 * for a span, so the shown times follow the simulated clock. Connecting still uses Host's
 * real-time stepping.
 */
package com.bravevel.ads_psd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amplifier.Amplifier;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dsp.core.params.DspParams;

import com.bravevel.ads_psd8s.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The local music player on the music page, Bluetooth audio, the storage permission and the keys. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {

    /**
     * Set by start(), which every test calls first; tearDown relies on that.
     */
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /** Puts files (name:seconds) into Music/Rock, tells MediaPlayer about them, then starts the host. */
    private void start(String... files) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Rock");
        dir.mkdirs();
        for (String f : files) {
            // "b:4" gives an empty file b.mp3 and a duration of 4 × 1000 = 4000 ms, which
            // ShadowMediaPlayer reports for that path.
            File file = new File(dir, f.split(":")[0] + ".mp3");
            file.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(f.split(":")[1]) * 1000, 0));
        }
        // Host comes after the files so the app sees them when it starts.
        host = new Host();
    }

    private void elapse(long ms) {
        // Unlike Host.run, this moves only the main looper's clock, with no real sleep, which is
        // enough for the player's progress below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private boolean playShown() {
        return ((ToggleButton) host.view(R.id.btn_play_pause)).isChecked();
    }

    /** Title, folder, track n/total and time as the player shows them. */
    private String shown() {
        // For example "b Rock 2/3 00:02-00:04": title, folder, track n/total, then the time played
        // and the total, minutes and seconds joined.
        return text(R.id.tv_id3) + " " + text(R.id.tv_folder) + " " + text(R.id.tv_track_now) + "/" + text(R.id.tv_track_all)
                + " " + text(R.id.tv_time_min) + text(R.id.tv_time_sec) + "-" + text(R.id.tv_time_total_min) + text(R.id.tv_time_total_sec);
    }

    private void touchRepeat() {
        View repeat = host.view(R.id.btn_repeat);
        // A down and then an up at (5, 5) inside the button. Here the repeat mode is changed by
        // this touch pair, not by performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            repeat.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
        }
        host.idle();
    }

    private int repeatIcon() {
        // The drawable resource the button's background was made from; it tells which repeat mode
        // is on.
        return shadowOf(host.view(R.id.btn_repeat).getBackground()).getCreatedFromResId();
    }

    private void tap(ListView list, int row) {
        // Position and id are both set to the row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.idle();
    }

    @Test
    public void theMusicPagePlaysTheLocalFiles() throws IOException {
        start("a:3", "b:4", "c:2");
        host.click(R.id.btn_page);
        ListView list = host.view(R.id.lv_audio_play);
        assertTrue(list.isShown());
        assertEquals(3, list.getCount());
        // Rows hold the file names without the extension.
        assertEquals("b", list.getItemAtPosition(1));

        tap(list, 1);
        assertTrue(playShown());
        // After 2.5 s of b, which is 4 s long, the display shows 00:02 and the bar, counted in
        // seconds, is at 2 of 4.
        elapse(2500);
        assertEquals("b Rock 2/3 00:02-00:04", shown());
        ProgressBar bar = host.view(R.id.music_progressbar);
        assertEquals(4, bar.getMax());
        assertEquals(2, bar.getProgress());

        host.click(R.id.btn_play_pause);
        assertFalse(playShown());
        // Paused, the time stays put for 3 s. After resuming, 1.1 s more puts it at 2.5 + 1.1 =
        // 3.6 s, shown as 00:03.
        elapse(3000);
        host.click(R.id.btn_play_pause);
        assertTrue(playShown());
        elapse(1100);
        assertEquals("b Rock 2/3 00:03-00:04", shown());

        // Next wraps from c, the last of three, round to a, and prev wraps from a back to c;
        // substring(0, 10) leaves out the time.
        host.click(R.id.btn_next);
        assertEquals("c Rock 3/3", shown().substring(0, 10));
        host.click(R.id.btn_next);
        assertEquals("a Rock 1/3", shown().substring(0, 10));
        host.click(R.id.btn_prev);
        assertEquals("c Rock 3/3", shown().substring(0, 10));

        host.click(R.id.btn_shuffle);
        assertTrue(host.audioService.isShuffle());
        host.click(R.id.btn_shuffle);
        assertFalse(host.audioService.isShuffle());

        // Repeat one: at its end c plays again from the start.
        assertEquals(R.drawable.btn_repeat_all_normal, repeatIcon());
        // Repeat starts as repeat-all, and one touch switches it to repeat-one.
        touchRepeat();
        assertEquals(R.drawable.btn_repeat_1_normal, repeatIcon());
        // c lasts 2 s, so 3.5 s in repeat-one is the end at 2 s plus 1.5 s of the replay, shown as
        // 00:01.
        elapse(3500);
        assertEquals("c Rock 3/3 00:01-00:02", shown());
        // Repeat all: at its end the next one, a, plays.
        touchRepeat();
        assertEquals(R.drawable.btn_repeat_all_normal, repeatIcon());
        // c has 0.5 s left, so a begins and has played 0.5 s, shown as 00:00.
        elapse(1000);
        assertEquals("a Rock 1/3 00:00-00:03", shown());
        assertTrue(playShown());
    }

    @Test
    public void grantingStorageStopsThePlayerAndReloadsTheEmptiedFolder() throws IOException {
        start("a:3");
        host.click(R.id.btn_page);
        ListView list = host.view(R.id.lv_audio_play);
        tap(list, 0);
        assertTrue(playShown());
        // Starting playback asked for the storage permission with request code 2560.
        assertEquals(2560, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        // The file is deleted before the grant is fed back, so the reload that follows finds an
        // empty folder.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Rock/a.mp3").delete();
        host.activity.onRequestPermissionsResult(2560, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertFalse(playShown());
        assertFalse(host.audioService.isPlaying());
        assertEquals(0, list.getCount());

        // An empty list plays nothing.
        host.click(R.id.btn_play_pause);
        elapse(1500);
        assertFalse(host.audioService.isPlaying());
        assertFalse(playShown());
        // After the list empties, the player still shows the last track's details.
        assertEquals("a Rock 1/1 00:00-00:03", shown());
    }

    private void a2dp(int state) {
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Amplifier.ADDRESS));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        host.idle();
    }

    @Test
    public void theAmplifiersAudioLinkStartsAndPausesThePlayerOnBt() throws IOException {
        start("a:60");
        // Input 2 is the one that DspPageTest pairs with the BT tab.
        host.amp.input = 2;
        assertTrue(host.connect());
        assertFalse(playShown());

        a2dp(BluetoothProfile.STATE_CONNECTED);
        assertTrue(host.audioService.isPlaying());
        assertTrue(playShown());
        a2dp(BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(host.audioService.isPlaying());
        assertFalse(playShown());
    }

    @Test
    public void backAsksBeforeExiting() throws IOException {
        // No files are needed, only a started Host.
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The activity consumes back: it returns true and shows a confirmation instead of
        // finishing.
        assertTrue(host.activity.dispatchKeyEvent(back));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.string(R.string.exit_warn), shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and leaves the activity running; the positive one
        // below finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(host.activity.isFinishing());

        assertTrue(host.activity.dispatchKeyEvent(back));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void volumeKeysGoToTheSystemOffUsb() throws IOException {
        start();
        assertTrue(host.connect());
        int volume = host.amp.page(DspParams.addrA[0]);
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            // Both volume keys return false, so the activity leaves them to the system.
            assertFalse(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        host.run(300);
        assertEquals(volume, host.amp.page(DspParams.addrA[0]));
    }
}
