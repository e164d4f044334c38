/*
 * Random helpers backed by one SecureRandom, plus shuffleByte, which is deterministic.
 */
package alibaba.drcnet.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class RandomByte {
	private static final SecureRandom random = new SecureRandom();

	public static byte[] getRandomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	public static int nextInt(int bound) {
		return random.nextInt(bound);
	}

	public static boolean byteArrayCompare(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static void shuffleByte(byte[] data, int len) {
		// Seeding with len makes this Fisher-Yates shuffle depend only on the length, so two calls
		// with the same len apply the same permutation.
		Random fixed = new Random(len);
		for (int i = len - 1; i > 0; i--) {
			int j = fixed.nextInt(i + 1);
			byte temp = data[i];
			data[i] = data[j];
			data[j] = temp;
		}
	}
}
