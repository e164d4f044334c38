package alibaba.drcnet.decoder;

import alibaba.drcnet.util.AesCrypto;

/**
 * Contract for turning a received payload into plain bytes in dst: a plain copy, decompression,
 * decryption, or decryption followed by decompression; lz4Decoder returns the bytes written or -1.
 */
public interface Decoder {
	int initDecoder();

	int decoder(byte[] src, int srcOff, byte[] dst, int dstOff, int len);

	int decoderWithCompress(byte[] src, int srcOff, byte[] dst, int dstOff, int compressedLen, int originalLen);

	int decoderWithDecrypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len, AesCrypto aesCrypto);

	int decoderWithCompressAndDecrypt(byte[] src, int srcOff, byte[] dst, int dstOff,
			int compressedLen, int originalLen, AesCrypto aesCrypto);
}
