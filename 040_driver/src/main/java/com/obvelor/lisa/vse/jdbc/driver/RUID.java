/*
 * Builds random identifiers in version-4 UUID form from one shared Random and prints them as
 * 8-4-4-4-12 lowercase hex groups.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.util.Random;

final class RUID
{
	private static final Random rng = new Random();

	private long high;
	private long low;

	RUID()
	{
		byte[] buf = new byte[16];
		synchronized (rng) {
			rng.nextBytes(buf);
		}

		// set the version 4 and variant bits
		buf[6] &= 0x0F;
		buf[6] |= 0x40;
		buf[8] &= 0x3F;
		buf[8] |= 0x80;

		high = 0;
		low = 0;

		for (int loop=0; loop<8; loop++) {
			high = (high<<8) | (buf[loop]&0xFF);
		}
		for (int loop=8; loop<16; loop++) {
			low = (low<<8) | (buf[loop]&0xFF);
		}

	}

	public String toString()
	{
		return digits(high>>32, 8)+"-"+
				digits(high>>16, 4)+"-"+
				digits(high,4)+"-"+
				digits(low>>48,4)+"-"+
				digits(low,12);
	}

	private String digits(long val, int digits)
	{
		// Setting one bit above the width keeps leading zeros, and substring drops it. Example:
		// digits 4 and val 0xAB give 0x100ab, which prints "00ab".
		long hi = 1L << (digits*4);
		return Long.toHexString(hi | (val & (hi-1))).substring(1);
	}
}
