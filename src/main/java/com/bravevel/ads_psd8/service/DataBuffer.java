/*
 * Stores three bytes, each write taken under the instance lock; offset must be 0 to 2.
 */
package com.bravevel.ads_psd8.service;

/**
 * 线程安全的数据缓冲区
 */
public class DataBuffer {
    private byte[] bytes = new byte[3];

    public synchronized void setByte(int offset, byte value) {
        bytes[offset] = value;
    }

    public synchronized void setFlag(boolean flag) {
    }
}
