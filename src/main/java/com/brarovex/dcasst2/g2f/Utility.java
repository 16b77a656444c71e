/*
 * Converts between Java values and the little-endian byte layouts used by PTP/IP: fixed-size
 * integers, hex dumps and length-prefixed UTF-16LE strings. Every member is static, and the
 * private constructor prevents instances.
 */
package com.brarovex.dcasst2.g2f;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Little-endian and PTP string helpers for the PTP/IP channels.
final class Utility {

	private Utility() {
	}

	/**
	 * Returns 0 without blocking when nothing is waiting, -1 at end of stream.
	 */
	static int read4Byte(BufferedInputStream in) throws IOException {
		return readLe(in, 4);
	}

	static int read2Byte(BufferedInputStream in) throws IOException {
		return readLe(in, 2);
	}

	private static int readLe(BufferedInputStream in, int n) throws IOException {
		if (null == in || in.available() == 0) {
			return 0;
		}
		byte[] b = new byte[n];
		int got = 0;
		// read may return fewer bytes than asked for, so the loop repeats until n bytes arrive or
		// the stream ends.
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0) {
				return -1;
			}
			got += r;
		}
		return leByte2int(b);
	}

	static int leByte2int(byte[] b) {
		int value = 0;
		// Builds the value from the last byte down, so {0x34, 0x12} gives 0x1234. Bytes past the
		// fourth are ignored, and a two-byte value is not sign-extended, so {0xFF, 0xFF} gives
		// 65535.
		for (int i = Math.min(4, b.length) - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	static byte[] int2Le2Byte(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	static byte[] int2Le4Byte(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	static byte[] int2Le8Byte(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b) {
			sb.append(String.format("%02X", v & 0xFF));
		}
		return sb.toString();
	}

	static String bytesToHexLe(byte[] b) {
		StringBuilder sb = new StringBuilder();
		// Reversing the bytes gives the number as it is written, so {0x34, 0x12} becomes "1234".
		for (int i = b.length - 1; i >= 0; i--) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * UTF-16LE text, cut at the first NUL.
	 */
	static String bytes2String(byte[] b) {
		String s = new String(b, StandardCharsets.UTF_16LE);
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}

	/**
	 * PTP string: u8 count of chars with the NUL, UTF-16LE chars, NUL; "" gives the single byte 0.
	 */
	static byte[] string2Bytes(String s) {
		if (s.length() == 0) {
			return new byte[1];
		}
		byte[] chars = s.getBytes(StandardCharsets.UTF_16LE);
		// The two extra bytes stay zero and form the UTF-16 NUL.
		byte[] b = new byte[1 + chars.length + 2];
		// The count includes the NUL, so "AB" gives 3; for more than 254 chars the count wraps in
		// the byte.
		b[0] = (byte) (s.length() + 1);
		System.arraycopy(chars, 0, b, 1, chars.length);
		return b;
	}
}
