/*
 * Computes a 16-bit CRC over the first count bytes, starting from 0xFFFF and shifting right with
 * polynomial 0xA001, so the result lies in 0 to 0xFFFF.
 */
package com.bravevel.ads_psd8.service;

/**
 * 循环冗余校验
 */
public class Crc16 {
	public static int compute(byte[] bytes, int count) {
		int crc = 0xFFFF;
		int len;
		int j;
		byte carrayFlag;
		int a;
		int b;
		len = count;
		a = 0;
		while (a < len) {
			// Maps signed bytes to 0..255, so -1 becomes 255.
			b = bytes[a] < 0 ? bytes[a] + 256 : bytes[a];
			crc = (crc ^ b);
			j = 0;
			while (j < 8) {
				carrayFlag = (byte) (crc & 0x0001);
				
				crc = (crc >> 1);
				if (carrayFlag == 1) crc = (crc ^ 0xa001);
				j++;
			}
			a++;
		}
		return crc;
	}
}
