/*
 * Implements Decoder with LZ4 safe decompression and in-place AES decryption; every method writes
 * to dst at dstOff and returns the byte count or -1. initDecoder must run before the compressed
 * methods, since the decompressor starts null. The decrypting methods overwrite the src range with
 * plaintext before using it.
 */
package alibaba.drcnet.decoder;

import alibaba.drcnet.util.AesCrypto;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class lz4Decoder implements Decoder {
	private static final Logger log = LoggerFactory.getLogger(lz4Decoder.class);

	private LZ4SafeDecompressor decompressor = null;

	@Override
	public int initDecoder() {
		this.decompressor = LZ4Factory.fastestInstance().safeDecompressor();
		return 0;
	}

	@Override
	public int decoder(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
		return len;
	}

	@Override
	public int decoderWithCompress(byte[] src, int srcOff, byte[] dst, int dstOff, int compressedLen, int originalLen) {
		try {
			int len = this.decompressor.decompress(src, srcOff, compressedLen, dst, dstOff, originalLen);
			// Output may not exceed originalLen (a longer result throws LZ4Exception), and a
			// shorter one is rejected here, so callers get exactly originalLen or -1; corrupt
			// input also ends as -1.
			return len == originalLen ? len : -1;
		} catch (LZ4Exception e) {
			log.error("drcnet error: lz4 decompress failed", e);
			return -1;
		}
	}

	@Override
	public int decoderWithDecrypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len, AesCrypto aesCrypto) {
		if (0 > aesCrypto.decrypt(src, srcOff, len)) {
			return -1;
		}
		return this.decoder(src, srcOff, dst, dstOff, len);
	}

	@Override
	public int decoderWithCompressAndDecrypt(byte[] src, int srcOff, byte[] dst, int dstOff,
			int compressedLen, int originalLen, AesCrypto aesCrypto) {
		if (0 > aesCrypto.decrypt(src, srcOff, compressedLen)) {
			return -1;
		}
		return this.decoderWithCompress(src, srcOff, dst, dstOff, compressedLen, originalLen);
	}
}
