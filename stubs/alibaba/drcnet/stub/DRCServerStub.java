// Stand-in for the DRC server, which can't be had here: it speaks ../shared/PROTOCOL.md from the server side.
package alibaba.drcnet.stub;

import alibaba.drcnet.util.AesCrypto;
import alibaba.drcnet.util.Constant;
import alibaba.drcnet.util.MessageV1;
import alibaba.drcnet.util.RandomByte;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DRCServerStub implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(DRCServerStub.class);

	private static final byte[] MAGIC = "kjnkjabhbanc283ubcsbhdc72".getBytes(StandardCharsets.US_ASCII);

	private final ServerSocket serverSocket;

	private final byte[] data;

	private final Map<String, String> options = new HashMap<String, String>();

	private final Set<Long> givenIds = new HashSet<Long>();

	private final LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();

	private KeyPair rsaKeyPair = null;

	public volatile String lastUserString = null;

	public DRCServerStub(String[] args) throws IOException {
		this.serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		this.data = Files.readAllBytes(Paths.get(args[1]));
		for (int i = 2; i < args.length; i++) {
			String[] keyValue = args[i].split("=", 2);
			this.options.put(keyValue[0], keyValue[1]);
		}
	}

	public int getPort() {
		return this.serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		DRCServerStub stub = new DRCServerStub(args);
		log.info("drc server stub listening on port " + stub.getPort());
		stub.run();
	}

	@Override
	public void run() {
		while (false == this.serverSocket.isClosed()) {
			try (Socket socket = this.serverSocket.accept()) {
				this.serve(new DataInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()));
			} catch (IOException | GeneralSecurityException e) {
				log.warn("drc server stub: connection ended: " + e);
			}
		}
	}

	private void serve(DataInputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		int version = Integer.parseInt(this.options.getOrDefault("version", "2"));
		int bufSize = Integer.parseInt(this.options.getOrDefault("bufsize", "1048576"));
		boolean encrypt = "on".equals(this.options.get("encrypt"));
		out.write(MAGIC);
		out.write(le32(version));
		out.flush();
		int msg = in.readUnsignedByte();
		if (1 == msg) {
			long id = this.givenIds.size() + 1;
			this.givenIds.add(id);
			out.write(le32(id));
			if (2 == version) {
				out.write(le32(bufSize));
			}
			out.flush();
			msg = in.readUnsignedByte();
		}
		AesCrypto aes = null;
		if (9 == msg) {
			readLe32(in);
			out.write(le32(1));
			out.write(le32(65536));
			out.write(le32(encrypt ? 1 : 0));
			out.write(encrypt ? 1 : 0);
			out.flush();
			if (encrypt) {
				aes = this.authenticate(in, out);
				if (null == aes) {
					return;
				}
			}
			msg = in.readUnsignedByte();
			if (11 != msg) {
				throw new IOException("expected sync end, got " + msg);
			}
			log.info("conn type " + in.readInt());
		} else if (2 != msg) {
			throw new IOException("expected start, got " + msg);
		}
		in.readUnsignedByte();
		long id = in.readInt();
		byte[] user = new byte[in.readInt()];
		in.readFully(user);
		if (null != aes) {
			aes.decrypt(user, 0, user.length);
		}
		this.lastUserString = new String(user, StandardCharsets.UTF_8);
		log.info("id " + id + ", user string " + this.lastUserString);
		if (false == this.givenIds.contains(id)) {
			out.write(0);
			out.flush();
			return;
		}
		out.write(97);
		this.sendData(out, bufSize, aes);
	}

	private AesCrypto authenticate(DataInputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		byte[] clientAuth = readSyncContinue(in);
		String auth = this.options.get("auth");
		if (null != auth && false == auth.equals(new String(clientAuth, StandardCharsets.UTF_8))) {
			log.warn("client auth string refused");
			return null;
		}
		writeBlock(out, this.options.getOrDefault("token", "").getBytes(StandardCharsets.UTF_8));
		if (null == this.rsaKeyPair) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			this.rsaKeyPair = generator.generateKeyPair();
		}
		writeBlock(out, this.rsaKeyPair.getPublic().getEncoded());
		out.flush();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, this.rsaKeyPair.getPrivate());
		byte[] keys = rsa.doFinal(readSyncContinue(in));
		byte[] key = Arrays.copyOfRange(keys, 4, 20);
		byte[] iv = Arrays.copyOfRange(keys, 24, 40);
		String exchange = Constant.exchangeString[(int) MessageV1.getInt32(keys, 40)]
				+ Constant.exchangeString[(int) MessageV1.getInt32(keys, 44)];
		log.info("extend string " + new String(keys, 52, (int) MessageV1.getInt32(keys, 48), StandardCharsets.UTF_8));
		RandomByte.shuffleByte(key, 16);
		RandomByte.shuffleByte(iv, 16);
		AesCrypto aes = new AesCrypto();
		aes.initEncryptCompt(key, iv);
		byte[] proof = exchange.getBytes(StandardCharsets.US_ASCII);
		aes.encrypt(proof, 0, proof.length);
		writeBlock(out, proof);
		out.flush();
		byte[] clientProof = new byte[(int) readLe32(in)];
		in.readFully(clientProof);
		aes.decrypt(clientProof, 0, clientProof.length);
		if (false == exchange.equals(new String(clientProof, StandardCharsets.US_ASCII))) {
			log.warn("client aes proof refused");
			return null;
		}
		writeBlock(out, "done".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		return aes;
	}

	private void sendData(OutputStream out, int bufSize, AesCrypto aes) throws IOException {
		for (int off = 0; off < this.data.length; off += bufSize) {
			int len = Math.min(bufSize, this.data.length - off);
			byte[] chunk = Arrays.copyOfRange(this.data, off, off + len);
			byte[] compressed = this.compressor.compress(chunk);
			boolean compress = compressed.length + 4 < len;
			byte[] block = compress ? compressed : chunk;
			if (null != aes) {
				aes.encrypt(block, 0, block.length);
			}
			out.write((compress ? 129 : 130) + (null != aes ? 2 : 0));
			out.write(le32(compress ? block.length + 4 : len));
			if (compress) {
				out.write(le32(len));
			}
			out.write(block);
		}
		out.flush();
	}

	private static byte[] readSyncContinue(DataInputStream in) throws IOException {
		if (10 != in.readUnsignedByte() || 0 != in.readUnsignedByte()) {
			throw new IOException("expected sync continue");
		}
		byte[] block = new byte[(int) readLe32(in)];
		in.readFully(block);
		return block;
	}

	private static void writeBlock(OutputStream out, byte[] block) throws IOException {
		out.write(le32(block.length));
		out.write(block);
	}

	private static byte[] le32(long value) {
		byte[] buf = new byte[4];
		MessageV1.putInt32(buf, 0, value);
		return buf;
	}

	private static long readLe32(DataInputStream in) throws IOException {
		byte[] buf = new byte[4];
		in.readFully(buf);
		return MessageV1.getInt32(buf, 0);
	}
}
