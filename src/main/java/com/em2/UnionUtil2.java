package com.em2;

/**
 * Padding, hex and byte-array helpers for the command builders.
 */
public class UnionUtil2 {

	/**
	 * Pads s on the left with '0' to len characters; a longer s comes back unchanged.
	 */
	public static String LeftAddZero(String s, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	/**
	 * The first len bytes of b as 2*len uppercase hex characters.
	 */
	public static byte[] bcdhex_to_aschex(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString().getBytes();
	}

	public static String bcdhex_to_aschex(byte[] b) {
		return new String(bcdhex_to_aschex(b, b.length));
	}

	/**
	 * len hex characters of hex as len/2 bytes.
	 */
	public static byte[] aschex_to_bcdhex(byte[] hex, int len) {
		byte[] b = new byte[len / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Character.digit(hex[2 * i], 16) << 4 | Character.digit(hex[2 * i + 1], 16));
		return b;
	}

	public static byte[] AscToBcd(String hex) {
		return aschex_to_bcdhex(hex.getBytes(), hex.length());
	}

	public static byte[] arraycat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static byte[] BytesCopy(byte[] src, int offset, int len) {
		byte[] b = new byte[len];
		System.arraycopy(src, offset, b, 0, len);
		return b;
	}
}
