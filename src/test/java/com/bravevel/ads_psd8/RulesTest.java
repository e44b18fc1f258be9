/*
 * Unit checks of three rules the app relies on: the CRC-16 over a frame's counted bytes, the retry
 * counts of TimeoutState and CharBufferState, and how PhoneReceiver turns broadcasts and telephony
 * call states into CallStateCallback calls. The call test runs under Robolectric: its shadow
 * TelephonyManager sets call states, and the main looper must be idled for a sent broadcast to
 * reach its receiver.
 */
package com.bravevel.ads_psd8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bravevel.ads_psd8.receiver.CallStateCallback;
import com.bravevel.ads_psd8.receiver.PhoneReceiver;
import com.bravevel.ads_psd8.service.CharBufferState;
import com.bravevel.ads_psd8.service.Crc16;
import com.bravevel.ads_psd8.service.TimeoutState;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The rules the jobs rest on: the frame check, the retry limits and the call states. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void crcIsModbusCrc16OverTheCountedBytes() {
        // The count of 9 leaves out the trailing "xx", so the first check covers the standard
        // check string, whose Modbus CRC-16 is 0x4B37. A count of 0 returns the initial value
        // 0xFFFF untouched.
        byte[] bytes = "123456789xx".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4B37, Crc16.compute(bytes, 9));
        assertEquals(0xFFFF, Crc16.compute(bytes, 0));
    }

    @Test
    public void aPageGivesUpOnItsSixtiethTryAndAChannelOnItsTwentieth() {
        TimeoutState page = new TimeoutState();
        CharBufferState channel = new CharBufferState();
        for (int i = 1; i < 60; i++) {
            assertTrue(page.tickAndCheck());
            // The short-circuit stops ticking the channel from i = 20 on, so it gets just 19
            // ticks, all true; resetTick below clears that count.
            assertTrue(i >= 20 || channel.tickAndCheck());
        }
        assertFalse(page.tickAndCheck());
        // After the false on try 60 the count starts over, so the next tick passes again.
        assertTrue(page.tickAndCheck());
        channel.resetTick();
        for (int i = 1; i < 20; i++) {
            channel.tickAndCheck();
        }
        assertFalse(channel.tickAndCheck());
    }

    @Test
    public void aCallIsReportedOnceWhenItArrivesAndOnceWhenItEnds() {
        // One-element arrays let the anonymous callback change counts that the test then reads.
        int[] arrived = {0};
        int[] ended = {0};
        PhoneReceiver.setCallback(new CallStateCallback() {
            @Override
            public void onOutCalling() {
                ended[0]++;
            }

            @Override
            public void onInCalling() {
                arrived[0]++;
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

        // An outgoing-call broadcast alone does not start listening.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(0, arrived[0]);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertEquals(1, arrived[0]);
        assertEquals(0, ended[0]);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        assertEquals(1, ended[0]);
        assertEquals(1, arrived[0]);
    }
}
