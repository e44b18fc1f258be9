package com.bravevel.ads_psd8.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.dsp.core.util.AppLog;

/**
 * The callback, inCall and the listener are static, so every receiver instance registers the one
 * listener, which keeps one call state and reports to one callback.
 */
public class PhoneReceiver extends BroadcastReceiver {
    private static CallStateCallback callback;
    private static boolean inCall;

    public static void setCallback(CallStateCallback cb) {
        callback = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Outgoing-call broadcasts are ignored. Every other broadcast registers the listener for
        // call-state changes.
        if (!action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            //获取电话状态
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://挂断
                    // inCall stops repeats. IDLE reports only after ringing or off-hook was seen,
                    // and off-hook right after ringing does not report again.
                    if (!inCall) return;
                    inCall = false;
                    notifyCallState(incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://接听
                    if (inCall) return;
                    inCall = true;
                    notifyCallState(incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING://响铃
                    if (inCall) return;
                    inCall = true;
                    notifyCallState(incomingNumber);
                    break;
            }
        }
    };

    /**
     * Chooses by the inCall value set just before. True calls onInCalling and false calls
     * onOutCalling. Nothing happens while no callback is set.
     */
    private static void notifyCallState(String incomingNumber) {
        if (callback != null) {
            if (inCall) {
                AppLog.log("PhoneReceiver", "=== 电话接听: " + incomingNumber);
                callback.onInCalling();
            } else {
                AppLog.log("PhoneReceiver", "=== 电话挂断: " + incomingNumber);
                callback.onOutCalling();
            }
        }
    }

}
