/*
 * Converts ints to and from big-endian byte arrays of four or two bytes, each writer with a
 * matching reader; every reader masks each byte with 0xff so a negative byte is not sign-extended
 * into the higher bits.
 */
package com.telberix.p2p;

/**
 * Integer fields of the P2P frames (see Protocol.cmdHead), all in big-endian byte order. Writing
 * and reading here must stay in the same order.
 */
public class ByteBufferUtils {

	public static byte[] intToBytes4(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) (value >> 24);
		b[1] = (byte) (value >> 16);
		b[2] = (byte) (value >> 8);
		b[3] = (byte) value;
		return b;
	}

	/**
	 * The low 16 bits of value, in two bytes.
	 */
	public static byte[] intToBytes2(int value) {
		byte[] b = new byte[2];
		b[0] = (byte) (value >> 8);
		b[1] = (byte) value;
		return b;
	}

	public static int bytes4ToInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static short bytesToShort(byte[] b) {
		// Unlike bytes2ToInt, the cast keeps the sign: bytes FF FF give -1 here and 65535 there.
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	/**
	 * Two bytes as an unsigned value, 0..65535.
	 */
	public static int bytes2ToInt(byte[] b) {
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}
}
