package com.bravevel.ads_psd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amplifier.Amplifier;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dsp.core.params.DspParams;

import com.bravevel.ads_psd8s.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DSP page, through MainActivity, against the amplifier's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DspPageTest {

    /**
     * Mode layouts in order, so MODES[n - 1] is mode n; tapMode and the selection checks index it
     * that way.
     */
    private static final int[] MODES = {R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2, R.id.layout_dsp_mode_3,
            R.id.layout_dsp_mode_4, R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6, R.id.layout_dsp_mode_7,
            R.id.layout_dsp_mode_8};

    private Host host;
    private Amplifier amp;

    @Before
    public void setUp() {
        host = new Host();
        amp = host.amp;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private void tapMode(int mode) {
        // The click goes to the mode's image inside the layout, not to the layout itself.
        host.view(MODES[mode - 1]).findViewById(R.id.iv_dsp_mode).performClick();
        host.idle();
    }

    /** Touches the knob at (fx, fy) radii from its centre, as a press, a move and a release. */
    private void turnKnob(double fx, double fy) {
        View knob = host.view(R.id.knob);
        // The knob must be laid out; with a zero size, r would be 0 and every touch would land at
        // its corner.
        assertTrue(knob.getWidth() > 0 && knob.getHeight() > 0);
        // r is half the knob's smaller side, so fx and fy are fractions of the largest circle that
        // fits: (0, 0.9) lands nine tenths of the radius straight below the centre.
        float r = Math.min(knob.getWidth(), knob.getHeight()) / 2f;
        float x = knob.getWidth() / 2f + (float) fx * r, y = knob.getHeight() / 2f + (float) fy * r;
        long t = SystemClock.uptimeMillis();
        // All three events share one time and one point, so the knob gets a press and a release at
        // that position with no travel between them.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            knob.dispatchTouchEvent(e);
            e.recycle();
        }
        host.idle();
    }

    private boolean mainVolumeIs(int encoded) {
        // The volume counts as set only when every page in DspParams.addrB holds the same encoded
        // value.
        for (int page : DspParams.addrB) if (amp.page(page) != encoded) return false;
        return true;
    }

    @Test
    public void inputTabsSwitchTheInputAndThePollLightsThem() {
        // Without media, the USB tab is refused further on; the connection itself selects Level-H,
        // input 3.
        amp.media = false;
        assertTrue(host.connect());
        assertTrue(host.view(R.id.tv_tab_level_h).isSelected());

        int[][] tabs = {{R.id.tv_tab_bt, 2}, {R.id.tv_tab_level_l, 4}, {R.id.tv_tab_level_h, 3}};
        for (int[] tab : tabs) {
            host.click(tab[0]);
            assertTrue(host.runUntil(() -> amp.input == tab[1] && amp.page(0x0613) == tab[1], 3000));
            assertTrue(host.runUntil(() -> host.view(tab[0]).isSelected(), 3000));
            // Exactly one tab is selected at a time; other == tab compares the array references.
            for (int[] other : tabs) assertEquals(other == tab, host.view(other[0]).isSelected());
        }

        int writes = amp.count(0x03);
        host.click(R.id.tv_tab_usb);
        assertEquals(host.string(R.string.no_media), host.toast());
        host.run(1500);
        assertEquals(writes, amp.count(0x03));
        assertEquals(3, amp.input);
        assertFalse(host.view(R.id.tv_tab_usb).isSelected());

        // With media, the next poll of 0x0621 brings a status that tells the app so.
        amp.media = true;
        // Waits for the next read counted under 0x06, plus 200 ms, so the app has taken in the
        // media status before USB is tried again.
        int reads = amp.count(0x06);
        assertTrue(host.runUntil(() -> amp.count(0x06) > reads, 3000));
        host.run(200);
        host.click(R.id.tv_tab_usb);
        assertTrue(host.runUntil(() -> amp.input == 7, 3000));
        assertTrue(host.runUntil(() -> host.view(R.id.tv_tab_usb).isSelected(), 3000));
        assertFalse(host.view(R.id.tv_tab_level_h).isSelected());
    }

    @Test
    public void aModeTapLightsItAndTheAmplifierRecallsIt() {
        // Tapped while disconnected, a mode only gives a toast, and nothing is counted under 0x01.
        tapMode(3);
        assertEquals(host.string(R.string.device_disconnected), host.toast());
        assertEquals(0, amp.count(0x01));

        assertTrue(host.connect());
        assertTrue(host.view(MODES[0]).isSelected());
        tapMode(5);
        assertTrue(host.view(MODES[4]).isSelected());
        assertFalse(host.view(MODES[0]).isSelected());
        String ok = host.string(R.string.call_mode_ok);
        assertTrue(host.runUntil(() -> ok.equals(host.toast()), 3000));
        assertEquals(5, amp.mode);
        assertEquals(1, amp.count(0x01));
        // The first frame with 0x01 at index 2 carries the mode number at index 3.
        byte[] select = amp.frames().stream().filter(f -> f[2] == 0x01).findFirst().get();
        assertEquals(5, select[3]);

        // Tapping the mode that is already selected sends nothing more and keeps it selected.
        tapMode(5);
        host.run(1500);
        assertEquals(1, amp.count(0x01));
        assertTrue(host.view(MODES[4]).isSelected());
    }

    @Test
    public void theKnobSetsTheMainVolumeWhichTheNextConnectionShows() {
        assertTrue(host.connect());
        assertEquals("30", text(R.id.tv_knob_value));
        String label = host.string(R.string.main_vol);

        turnKnob(0, 0.9); // the gap at the bottom: 0
        assertEquals("0", text(R.id.tv_knob_value));
        assertEquals(label + "0", text(R.id.tv_vol_main));
        assertTrue(host.runUntil(() -> mainVolumeIs(0), 3000));

        turnKnob(-0.8, 0.08); // left, a little low: angle 54.3 of 0..300, so 10 (sent as 50)
        assertEquals("10", text(R.id.tv_knob_value));
        assertEquals(label + "10", text(R.id.tv_vol_main));
        assertTrue(host.runUntil(() -> mainVolumeIs(50), 3000));

        host.click(R.id.btn_dev_connect);
        assertFalse(host.connected());
        turnKnob(0, 0.9);
        assertEquals("0", text(R.id.tv_knob_value));
        assertTrue(host.connect());
        assertTrue(mainVolumeIs(50));
        assertEquals("10", text(R.id.tv_knob_value));
        assertEquals(label + "10", text(R.id.tv_vol_main));
    }

    /** True while the page in this container (the fragment's view) shows. */
    private boolean shows(int container) {
        return ((ViewGroup) host.view(container)).getChildAt(0).isShown();
    }

    @Test
    public void thePageToggleSwitchesPages() {
        // The page starts on DSP without any connection.
        assertTrue(shows(R.id.layout_dsp));
        assertFalse(shows(R.id.layout_musicplayer));
        host.click(R.id.btn_page);
        assertFalse(shows(R.id.layout_dsp));
        assertTrue(shows(R.id.layout_musicplayer));
        host.click(R.id.btn_page);
        assertTrue(shows(R.id.layout_dsp));
        assertFalse(shows(R.id.layout_musicplayer));
    }
}
