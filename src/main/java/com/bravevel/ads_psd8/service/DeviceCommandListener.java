package com.bravevel.ads_psd8.service;

/**
 * 事件回调
 */
public interface DeviceCommandListener {
    /**
     * There are no default methods, so every implementer must handle all events. None return a
     * value, so no result goes back through these calls.
     */
    void onSignalA();
    void onSignalB();
    void onValueA(int i);
    void onSignalC();
    void onCharsC(char[] chs);
    void onSignalD();
    void onValueE(int i);
    void onSignalF();
    void onValueG(int i);
    void onSignalH();
    void onSignalI();
    void onSignalJ();
    void onValueK(int i);
    void onSignalL();
    void onTextM(String text);
    void onSignalN();
    void onSignalO();
    void onSignalP();
    void onSignalQ();
    void onPairR(int i1, int i2);
    void onValueS(int i);
    void onSignalT();
    void onSignalU();
    void onPairV(int i1, int i2);
    void onPairW(int i1, int i2);
    void onPairX(int i1, int i2);
    void onPairY(int i1, int i2);
    void onSignalZ();
}
