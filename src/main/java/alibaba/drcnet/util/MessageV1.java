/*
 * Reads and writes 32-bit little-endian integers; getInt32 gives the unsigned value as a long, so
 * bytes FF FF FF FF read as 4294967295, and putInt32 keeps only the low 32 bits.
 */
package alibaba.drcnet.util;

public class MessageV1 {
	public static long getInt32(byte[] buf, int off) {
		return (buf[off] & 0xFFL) | (buf[off + 1] & 0xFFL) << 8
				| (buf[off + 2] & 0xFFL) << 16 | (buf[off + 3] & 0xFFL) << 24;
	}

	public static void putInt32(byte[] buf, int off, long value) {
		for (int i = 0; i < 4; i++) {
			buf[off + i] = (byte) (value >>> (8 * i));
		}
	}
}
