/*
 * Pushes hand-built sessions through ClientHandler on an EmbeddedChannel, whole or one byte at a
 * time, then drains the CacheBuff and checks the decoded output. The second test checks that each
 * broken session leaves a caught failure naming the processer's error.
 */
package alibaba.drcnet.processer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import alibaba.drcnet.buffer.CacheBuff;
import alibaba.drcnet.config.DRCNetConfig;
import alibaba.drcnet.config.UserConfig;
import alibaba.drcnet.connection.Connection;
import alibaba.drcnet.example.DRCNetClientExample.ClientHandler;
import alibaba.drcnet.util.MessageV1;
import alibaba.drcnet.util.SyncState;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import net.jpountz.lz4.LZ4Factory;

import org.junit.Test;

public class DRCNetProcesserTest {
	private static final byte[] data = DRCNetJobsTest.testData();

	/**
	 * text comes from the repeating half and compresses well; random takes 500 bytes from offset
	 * 30000, inside the seeded random half.
	 */
	private static final byte[] text = Arrays.copyOf(data, 1000);

	private static final byte[] random = Arrays.copyOfRange(data, 30000, 30500);

	private static final byte[] compressed = LZ4Factory.fastestInstance().fastCompressor().compress(text);

	private ClientHandler handler = null;

	private static byte[] le32(long value) {
		byte[] buf = new byte[4];
		MessageV1.putInt32(buf, 0, value);
		return buf;
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof Integer) {
				out.write((Integer) part);
			} else {
				out.write((byte[]) part, 0, ((byte[]) part).length);
			}
		}
		return out.toByteArray();
	}

	private static byte[] untilSync(int version, int forceEncrypt) {
		// Laid out like the stub's replies: magic, version, id 1, buffer size 4096, then the sync
		// reply fields and the one-byte force-encrypt flag.
		return bytes("kjnkjabhbanc283ubcsbhdc72".getBytes(), le32(version), le32(1), le32(4096),
				le32(1), le32(100), le32(0), forceEncrypt);
	}

	private static byte[] frame(int flag, byte[] content) {
		// One flag byte, a little-endian length, then the content; a compressed frame's content
		// itself starts with the original length, as the stub builds it.
		return bytes(flag, le32(content.length), content);
	}

	private byte[] run(DRCNetConfig drcnetConfig, int chunk, byte[] session) throws Exception {
		DRCNetProcesser processer = new DRCNetProcesser();
		assertEquals(0, processer.initProcesser());
		CacheBuff buf = new CacheBuff();
		this.handler = new ClientHandler(processer, new UserConfig(), drcnetConfig, buf, new SyncState(false), new Connection());
		EmbeddedChannel channel = new EmbeddedChannel(this.handler);
		for (int off = 0; off < session.length; off += chunk) {
			channel.writeInbound(Unpooled.wrappedBuffer(session, off, Math.min(chunk, session.length - off)));
		}
		channel.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] data = buf.read(); null != data; data = buf.read()) {
			out.write(data);
		}
		return out.toByteArray();
	}

	@Test
	public void sessionArrivingByteByByteDecodesAsWhole() throws Exception {
		// 97 is the byte the stub sends after accepting a start; it is followed by one compressed
		// frame of text and one raw frame of random bytes.
		byte[] session = bytes(untilSync(2, 0), 97, frame(129, bytes(le32(text.length), compressed)), frame(130, random));
		byte[] expected = bytes(text, random);
		assertArrayEquals(expected, this.run(new DRCNetConfig(), session.length, session));
		// Feeding one byte per write must give the same result, so the processer has to keep
		// partial headers and frames between calls.
		assertArrayEquals(expected, this.run(new DRCNetConfig(), 1, session));
	}

	@Test
	public void brokenSessionsEndInTheProcessersOwnError() throws Exception {
		DRCNetConfig plain = new DRCNetConfig();
		DRCNetConfig auth = new DRCNetConfig();
		auth.setClientAuthString("secret".getBytes());
		auth.setServerTokenAuthTool((token, len) -> "good".equals(new String(token, 0, len)));
		byte[] corrupt = Arrays.copyOf(compressed, compressed.length / 2);
		// Each row holds a client config, a session that breaks at one point, and text the failure
		// message must contain. The breaks are: a changed magic, version 3, 98 instead of 97, flag
		// 128, an overlong length, a refused token, forced encryption with no auth string, and a
		// half-truncated LZ4 block.
		Object[][] cases = {
			{plain, bytes("kjnkjabhbanc283ubcsbhdc7X".getBytes(), le32(2)), "magic number compare failed"},
			{plain, bytes("kjnkjabhbanc283ubcsbhdc72".getBytes(), le32(3)), "drcnet server version not match"},
			{plain, bytes(untilSync(2, 0), 98), "recv hand shake failed"},
			{plain, bytes(untilSync(2, 0), 97, frame(128, random)), "read compress flag error"},
			{auth, bytes(untilSync(2, 1), le32(5001)), "read unreasonable length"},
			{auth, bytes(untilSync(2, 1), le32(3), "bad".getBytes()), "auth server failed"},
			{plain, untilSync(2, 1), "client auth string is null"},
			{plain, bytes(untilSync(2, 0), 97, frame(129, bytes(le32(text.length), corrupt))), "drcnet decoder failed"},
		};
		for (Object[] broken : cases) {
			// A chunk of Integer.MAX_VALUE delivers the session in one write; each run makes a new
			// handler, so failure belongs to this case alone.
			this.run((DRCNetConfig) broken[0], Integer.MAX_VALUE, (byte[]) broken[1]);
			assertNotNull((String) broken[2], this.handler.failure);
			assertTrue(this.handler.failure.getMessage(), this.handler.failure.getMessage().contains((String) broken[2]));
		}
	}
}
