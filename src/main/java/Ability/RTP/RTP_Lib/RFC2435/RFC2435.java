/*
 * Rebuilds the JPEG header that RTP/JPEG leaves out of the payload, so the scan data that follows
 * can be read by an ordinary JPEG decoder. MakeHeaders writes each marker segment in a fixed order
 * into the caller's buffer through put. quant copies the two 64-byte quantization tables, and
 * huffman writes the four fixed Huffman tables from the arrays above.
 */
package Ability.RTP.RTP_Lib.RFC2435;

/**
 * JPEG header rebuilt for an RTP/JPEG frame (RFC 2435 appendix A, standard tables of appendix B).
 */
public class RFC2435 {
	private static final int[] LUM_DC_LENS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
	private static final int[] LUM_AC_LENS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125};
	private static final int[] LUM_AC_SYMS = {1, 2, 3, 0, 4, 17, 5, 18, 33, 49, 65, 6, 19, 81, 97, 7, 34, 113,
		20, 50, 129, 145, 161, 8, 35, 66, 177, 193, 21, 82, 209, 240, 36, 51, 98, 114,
		130, 9, 10, 22, 23, 24, 25, 26, 37, 38, 39, 40, 41, 42, 52, 53, 54, 55,
		56, 57, 58, 67, 68, 69, 70, 71, 72, 73, 74, 83, 84, 85, 86, 87, 88, 89,
		90, 99, 100, 101, 102, 103, 104, 105, 106, 115, 116, 117, 118, 119, 120, 121, 122, 131,
		132, 133, 134, 135, 136, 137, 138, 146, 147, 148, 149, 150, 151, 152, 153, 154, 162, 163,
		164, 165, 166, 167, 168, 169, 170, 178, 179, 180, 181, 182, 183, 184, 185, 186, 194, 195,
		196, 197, 198, 199, 200, 201, 202, 210, 211, 212, 213, 214, 215, 216, 217, 218, 225, 226,
		227, 228, 229, 230, 231, 232, 233, 234, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250};
	private static final int[] CHM_DC_LENS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
	private static final int[] CHM_AC_LENS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 119};
	private static final int[] CHM_AC_SYMS = {0, 1, 2, 3, 17, 4, 5, 33, 49, 6, 18, 65, 81, 7, 97, 113, 19, 34,
		50, 129, 8, 20, 66, 145, 161, 177, 193, 9, 35, 51, 82, 240, 21, 98, 114, 209,
		10, 22, 36, 52, 225, 37, 241, 23, 24, 25, 26, 38, 39, 40, 41, 42, 53, 54,
		55, 56, 57, 58, 67, 68, 69, 70, 71, 72, 73, 74, 83, 84, 85, 86, 87, 88,
		89, 90, 99, 100, 101, 102, 103, 104, 105, 106, 115, 116, 117, 118, 119, 120, 121, 122,
		130, 131, 132, 133, 134, 135, 136, 137, 138, 146, 147, 148, 149, 150, 151, 152, 153, 154,
		162, 163, 164, 165, 166, 167, 168, 169, 170, 178, 179, 180, 181, 182, 183, 184, 185, 186,
		194, 195, 196, 197, 198, 199, 200, 201, 202, 210, 211, 212, 213, 214, 215, 216, 217, 218,
		226, 227, 228, 229, 230, 231, 232, 233, 234, 242, 243, 244, 245, 246, 247, 248, 249, 250};
	/**
	 * Both the luminance and the chrominance DC tables use these symbols; only their length counts
	 * differ.
	 */
	private static final int[] DC_SYMS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

	/**
	 * Writes SOI, DQT, DRI (if dri != 0), SOF0, DHT and SOS at p[start]; returns the bytes written,
	 * or -1 if they do not fit. w and h are in 8-pixel blocks; qt tables come in band (q >= 128).
	 */
	public static int MakeHeaders(boolean inBandTables, byte[] p, byte[] lqt, byte[] cqt, int start, int type, int q, int w, int h, long dri) {
		// 605 is the sum of the fixed segments: SOI 2, two DQT of 69, SOF0 19, DHT of 33, 183, 33
		// and 183, and SOS 14. DRI adds 6. The check covers only p, so lqt and cqt must each hold
		// 64 bytes or arraycopy throws.
		int need = 605 + (dri != 0 ? 6 : 0);
		if (p == null || start < 0 || start + need > p.length)
			return -1;
		int o = start;
		// Block counts become pixels here, so 80 x 60 blocks give 640 x 480.
		w <<= 3;
		h <<= 3;
		o = put(p, o, 0xff, 0xd8);
		o = quant(p, o, lqt, 0);
		o = quant(p, o, cqt, 1);
		if (dri != 0)
			o = put(p, o, 0xff, 0xdd, 0, 4, (int) (dri >> 8), (int) dri);
		// Component 0 uses quant table 0, with 2x1 sampling for type 0 and 2x2 for any other type;
		// components 1 and 2 use 1x1 sampling and table 1.
		o = put(p, o, 0xff, 0xc0, 0, 17, 8, h >> 8, h, w >> 8, w, 3,
				0, type == 0 ? 0x21 : 0x22, 0, 1, 0x11, 1, 2, 0x11, 1);
		o = huffman(p, o, LUM_DC_LENS, DC_SYMS, 0, 0);
		o = huffman(p, o, LUM_AC_LENS, LUM_AC_SYMS, 0, 1);
		o = huffman(p, o, CHM_DC_LENS, DC_SYMS, 1, 0);
		o = huffman(p, o, CHM_AC_LENS, CHM_AC_SYMS, 1, 1);
		o = put(p, o, 0xff, 0xda, 0, 12, 3, 0, 0, 1, 0x11, 2, 0x11, 0, 63, 0);
		return o - start;
	}

	private static int quant(byte[] p, int o, byte[] qt, int tableNo) {
		o = put(p, o, 0xff, 0xdb, 0, 67, tableNo);
		System.arraycopy(qt, 0, p, o, 64);
		return o + 64;
	}

	private static int huffman(byte[] p, int o, int[] codelens, int[] symbols, int tableNo, int tableClass) {
		// The one-byte length is 2 + 1 + 16 counts + the symbols, which is 181 for the AC tables,
		// so the high byte stays 0. The class goes in the high nibble, so chroma AC is 0x11.
		o = put(p, o, 0xff, 0xc4, 0, 3 + codelens.length + symbols.length, (tableClass << 4) | tableNo);
		o = put(p, o, codelens);
		return put(p, o, symbols);
	}

	/**
	 * Keeps only the low 8 bits of each value and returns the next free offset; it has no bounds
	 * check of its own.
	 */
	private static int put(byte[] p, int o, int... v) {
		for (int b : v)
			p[o++] = (byte) b;
		return o;
	}
}
