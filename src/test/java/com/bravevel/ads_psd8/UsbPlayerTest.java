package com.bravevel.ads_psd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amplifier.Amplifier;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dsp.core.params.DspParams;
import app.dsp.core.util.VolumeCodec;

import com.bravevel.ads_psd8s.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The amplifier's USB player on the music page, through MainActivity, on the USB input with media. */
@RunWith(RobolectricTestRunner.class)
public class UsbPlayerTest {

    private static final List<String> FOLDERS = List.of("ROOT", "Pop", "Jazz");

    private Host host;
    private Amplifier amp;

    @Before
    public void setUp() {
        host = new Host();
        amp = host.amp;
        amp.input = 7;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private ListView list() {
        return host.view(R.id.lv_usb_play);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) rows.add((String) list().getItemAtPosition(i));
        return rows;
    }

    /** The row painted as playing, or -1. */
    private int marked() {
        for (int i = 0; i < list().getCount(); i++) {
            // Each row is built afresh with a null convertView, and its background is cast to
            // ColorDrawable. A colour of 0 counts as not playing, so the first row with any other
            // colour is returned.
            if (((ColorDrawable) list().getAdapter().getView(i, null, list()).getBackground()).getColor() != 0) return i;
        }
        return -1;
    }

    private void tap(int row) {
        // performItemClick needs a row view, so one is built from the adapter; idle then runs what
        // the click posted.
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
        host.idle();
    }

    private void touch(int id, int action) {
        host.view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        host.idle();
    }

    /** Listing requests (0xF0 0x10) the stand-in received. */
    private int listings() {
        int n = 0;
        for (byte[] f : amp.frames()) if ((f[2] & 0xFF) == 0xF0 && f[3] == 0x10) n++;
        return n;
    }

    private boolean listed() {
        return rows().equals(FOLDERS) && text(R.id.tv_usb_status).equals(host.string(R.string.track_info) + "12 / 12");
    }

    /** Connects, shows the music page and waits for the folder list. */
    private void connectAndList() {
        assertTrue(host.connect());
        host.click(R.id.btn_page);
        assertTrue(host.runUntil(this::listed, 8000));
    }

    @Test
    public void listsTheFoldersAndAFoldersTracks() {
        assertTrue(host.connect());
        assertEquals(0, list().getCount());
        assertNotNull(host.dialog("loading_dialog"));
        host.click(R.id.btn_page);
        assertTrue(host.runUntil(this::listed, 8000));
        assertNull(host.dialog("loading_dialog"));
        assertEquals(1, listings());
        assertEquals(host.string(R.string.folder_list), text(R.id.tv_usb_title));

        tap(1);
        assertEquals("Pop/", text(R.id.tv_usb_title));
        assertEquals(amp.tracks().subList(1, 7), rows());
        assertEquals(0, marked());

        host.click(R.id.tv_usb_title);
        assertEquals(FOLDERS, rows());
        assertEquals(host.string(R.string.folder_list), text(R.id.tv_usb_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheScreenFollows() {
        connectAndList();
        // Row 2 opens Jazz. Its row 3 is Velvet.mp3, index 10 in listing order, which the screen
        // shows as number 11.
        tap(2);
        tap(3);
        assertTrue(host.runUntil(() -> amp.playing && amp.track == 10, 2000));
        assertTrue(host.runUntil(() -> text(R.id.tv_id3).equals("Velvet.mp3") && marked() == 3, 3000));
        assertEquals("Jazz", text(R.id.tv_folder));
        // Velvet.mp3 is 4:08 long, which is 248 seconds and also the progress bar's maximum below.
        assertEquals("04:", text(R.id.tv_time_total_min));
        assertEquals("08", text(R.id.tv_time_total_sec));
        assertEquals("11", text(R.id.tv_track_now));
        assertEquals("12", text(R.id.tv_track_all));
        // Two-digit seconds compare as strings in numeric order, so this waits for at least two
        // seconds of play.
        assertTrue(host.runUntil(() -> text(R.id.tv_time_sec).compareTo("02") >= 0, 5000));
        ProgressBar progress = host.view(R.id.music_progressbar);
        assertEquals(248, progress.getMax());
        // The progress is in seconds, so while play is under a minute it equals the seconds label.
        assertEquals(Integer.parseInt(text(R.id.tv_time_sec)), progress.getProgress());
    }

    @Test
    public void theTransportReachesTheStandInAndTheScreenFollowsIt() {
        connectAndList();
        ToggleButton play = host.view(R.id.btn_play_pause);
        assertFalse(play.isChecked());
        host.click(R.id.btn_play_pause);
        assertTrue(host.runUntil(() -> amp.playing, 2000));

        host.click(R.id.btn_next);
        // Next from track 1 lands on track 2, the one name in the tree that ISO-8859-1 cannot
        // hold; its .flac extension shows as FLAC.
        assertTrue(host.runUntil(() -> amp.track == 2 && text(R.id.tv_id3).equals("\u591C\u66F2.flac"), 3000));
        assertEquals("FLAC", text(R.id.tv_track_form));
        host.click(R.id.btn_prev);
        assertTrue(host.runUntil(() -> amp.track == 1 && text(R.id.tv_track_form).equals("MP3"), 3000));

        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> amp.repeatOne && repeatIcon() == R.drawable.btn_repeat_1_normal, 3000));
        touch(R.id.btn_repeat, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_repeat, MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> !amp.repeatOne && repeatIcon() == R.drawable.btn_repeat_all_normal, 3000));

        host.click(R.id.btn_play_pause);
        assertTrue(host.runUntil(() -> !amp.playing, 2000));
        amp.playing = true;
        assertTrue(host.runUntil(play::isChecked, 3000));
    }

    private int repeatIcon() {
        return shadowOf(host.view(R.id.btn_repeat).getBackground()).getCreatedFromResId();
    }

    @Test
    public void refreshAsksThenListsAgainAndOnlySaysUpdatingMeanwhile() {
        connectAndList();
        host.click(R.id.btn_usb_refresh);
        View dialog = host.dialog("message_dialog").getView();
        assertEquals(host.string(R.string.msg_refresh), ((TextView) dialog.findViewById(R.id.tv_message_text)).getText().toString());

        // A one-second delay on every answer keeps the listing in progress while refresh is
        // pressed a second time.
        amp.latencyMs = 1000;
        dialog.findViewById(R.id.btn_message_ok).performClick();
        host.idle();
        assertNull(host.dialog("message_dialog"));
        assertNotNull(host.dialog("loading_dialog"));
        assertTrue(host.runUntil(() -> listings() == 2, 5000));
        host.click(R.id.btn_usb_refresh);
        // During a listing, a second refresh only shows a toast, and the listing count stays at
        // two.
        assertEquals(host.string(R.string.folder_info_updating), host.toast());
        assertNull(host.dialog("message_dialog"));

        assertTrue(host.runUntil(this::listed, 5000));
        assertNull(host.dialog("loading_dialog"));
        assertEquals(2, listings());
    }

    @Test
    public void musicVolumeStepsWithinRangeAndFollowsTheStandIn() {
        // A UI volume v above 0 is stored as v + 40, and 0 as 0, as sent() encodes it. Only the
        // first music page is set here.
        amp.setPage(DspParams.addrA[0], VolumeCodec.encode(false, 40 + 58));
        connectAndList();
        assertTrue(volumeShows(58));

        touch(R.id.btn_vol_add, MotionEvent.ACTION_DOWN);
        assertTrue(host.runUntil(() -> sent(60), 3000));
        // Holding for another half second must leave 60 in place, so 60 is the top of the range.
        host.run(500);
        touch(R.id.btn_vol_add, MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> sent(60) && volumeShows(60), 2000));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(host.runUntil(() -> sent(59), 2000));

        amp.setPage(DspParams.addrA[0], VolumeCodec.encode(false, 40 + 2));
        assertTrue(host.runUntil(() -> volumeShows(2), 3000));
        touch(R.id.btn_vol_sub, MotionEvent.ACTION_DOWN);
        host.run(1000);
        touch(R.id.btn_vol_sub, MotionEvent.ACTION_UP);
        // Held from 2 for a second, the volume stops at 0 rather than going below it.
        assertTrue(host.runUntil(() -> sent(0) && volumeShows(0), 2000));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(host.runUntil(() -> sent(1), 2000));
    }

    private void key(int code) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.idle();
    }

    /** True when every music-volume page of the stand-in holds the UI value v. */
    private boolean sent(int v) {
        // Every page in addrA must hold the value, not just the first.
        for (int page : DspParams.addrA) if (amp.page(page) != VolumeCodec.encode(false, v > 0 ? v + 40 : 0)) return false;
        return true;
    }

    private boolean volumeShows(int v) {
        return text(R.id.tv_music_vol).equals(host.string(R.string.music_vol) + v);
    }

    @Test
    public void theNextConnectionTakesTheListsFromTheCache() {
        connectAndList();
        host.click(R.id.btn_dev_connect);
        assertFalse(host.connected());
        assertTrue(host.connect());
        assertTrue(host.runUntil(() -> rows().equals(FOLDERS) && host.dialog("loading_dialog") == null, 8000));
        host.run(1500);
        // There is still one listing request after the reconnect and 1.5 s more, so the lists came
        // from the cache.
        assertEquals(1, listings());
        tap(2);
        // Jazz's tracks are indices 7 to 11; its empty Live folder gives no row.
        assertEquals(amp.tracks().subList(7, 12), rows());
    }

    @Test
    public void aCallPausesThePlaybackAndItsEndResumesIt() {
        amp.playing = true;
        assertTrue(host.connect());
        host.click(R.id.btn_page);
        ToggleButton play = host.view(R.id.btn_play_pause);
        assertTrue(host.runUntil(play::isChecked, 3000));

        TelephonyManager phone = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // As in RulesTest, this broadcast makes the app start listening to call states. A ringing
        // call then pauses playback, and the idle state resumes it.
        host.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        host.idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(host.runUntil(() -> !amp.playing && !play.isChecked(), 3000));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
        assertTrue(host.runUntil(() -> amp.playing, 3000));
    }

    @Test
    public void theCoverSaysNoMediaOrDisconnected() {
        assertTrue(host.connect());
        host.click(R.id.btn_page);
        assertTrue(host.view(R.id.layout_musicplayer_all).isShown());
        assertFalse(host.view(R.id.tv_input_cover).isShown());

        amp.media = false;
        assertTrue(host.runUntil(() -> host.view(R.id.tv_input_cover).isShown(), 3000));
        assertEquals(host.string(R.string.no_media), text(R.id.tv_input_cover));
        assertFalse(host.view(R.id.layout_musicplayer_all).isShown());

        amp.media = true;
        assertTrue(host.runUntil(() -> host.view(R.id.layout_musicplayer_all).isShown(), 3000));
        host.click(R.id.btn_dev_connect);
        assertTrue(host.view(R.id.tv_input_cover).isShown());
        assertEquals(host.string(R.string.device_disconnected), text(R.id.tv_input_cover));
    }
}
