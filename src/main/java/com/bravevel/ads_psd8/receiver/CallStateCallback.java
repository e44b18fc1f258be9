/*
 * Declares the two call-state callbacks a listener must implement.
 */
package com.bravevel.ads_psd8.receiver;

public interface CallStateCallback {
    void onOutCalling();//挂断
    void onInCalling();//接听
}
