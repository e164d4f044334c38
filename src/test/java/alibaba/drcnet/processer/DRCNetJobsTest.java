/*
 * End-to-end tests that start DRCServerStub on a loopback port, receive its file through
 * DRCNetClientExample.receive and require the bytes to match exactly. Each test sets a protocol
 * version, sync way, encryption and auth on the stub, with a matching client config. The last test
 * reuses one SyncState across three connections.
 */
package alibaba.drcnet.processer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alibaba.drcnet.buffer.CacheBuff;
import alibaba.drcnet.config.DRCNetConfig;
import alibaba.drcnet.config.UserConfig;
import alibaba.drcnet.connection.Connection;
import alibaba.drcnet.example.DRCNetClientExample;
import alibaba.drcnet.stub.DRCServerStub;
import alibaba.drcnet.util.SyncState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DRCNetJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] data = testData();

	private final UserConfig userConfig = new UserConfig();

	private DRCServerStub stub = null;

	/**
	 * The first half repeats text and compresses well, while the seeded random second half does
	 * not. With 8192-byte chunks the stub therefore sends three compressed chunks and three raw
	 * ones.
	 */
	static byte[] testData() {
		byte[] data = new byte[49152];
		byte[] text = "the quick brown fox jumps over the lazy dog; ".getBytes();
		for (int i = 0; i < 24576; i++) {
			data[i] = text[i % text.length];
		}
		byte[] random = new byte[24576];
		new Random(7).nextBytes(random);
		System.arraycopy(random, 0, data, 24576, random.length);
		return data;
	}

	private void startStub(String... options) throws Exception {
		File file = this.folder.newFile();
		Files.write(file.toPath(), this.data);
		// Port "0" lets the system choose a free port, which is read back through getPort; options
		// are appended after the three fixed arguments.
		String[] args = Arrays.copyOf(new String[] {"0", file.getPath(), "bufsize=8192"}, 3 + options.length);
		System.arraycopy(options, 0, args, 3, options.length);
		this.stub = new DRCServerStub(args);
		Thread thread = new Thread(this.stub);
		// Daemon, so the stub's endless accept loop does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		this.userConfig.setParam("user", "tester");
		// toUrlString escapes the '=' and '&' in this value; the encryption test compares that
		// string with what the stub received.
		this.userConfig.setParam("filter", "db=a&b");
	}

	private void assertReceivesData(DRCNetProcesser processer, DRCNetConfig drcnetConfig, CacheBuff buf, SyncState syncState) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(DRCNetClientExample.receive(InetAddress.getLoopbackAddress().getHostAddress(), this.stub.getPort(),
				processer, this.userConfig, drcnetConfig, buf, syncState, new Connection(), out));
		assertArrayEquals(this.data, out.toByteArray());
	}

	private DRCNetProcesser receiveOnce(DRCNetConfig drcnetConfig, SyncState syncState) throws Exception {
		DRCNetProcesser processer = new DRCNetProcesser();
		assertEquals(0, processer.initProcesser());
		this.assertReceivesData(processer, drcnetConfig, new CacheBuff(), syncState);
		return processer;
	}

	@Test
	public void versionOneWithTheOldSync() throws Exception {
		this.startStub("version=1");
		this.receiveOnce(new DRCNetConfig(), new SyncState(true));
	}

	@Test
	public void versionTwoWithTheNewSync() throws Exception {
		this.startStub("version=2");
		this.receiveOnce(new DRCNetConfig(), new SyncState(false));
	}

	@Test
	public void versionTwoWithForcedEncryption() throws Exception {
		// The stub's auth and token options equal what the client config sends and accepts, so the
		// encrypted handshake passes.
		this.startStub("encrypt=on", "auth=client-secret", "token=server-token");
		DRCNetConfig drcnetConfig = new DRCNetConfig();
		drcnetConfig.setClientAuthString("client-secret".getBytes());
		drcnetConfig.setServerTokenAuthTool((token, len) -> "server-token".equals(new String(token, 0, len)));
		drcnetConfig.setExtendString("extend".getBytes());
		this.receiveOnce(drcnetConfig, new SyncState(false));
		assertEquals(this.userConfig.toUrlString(), this.stub.lastUserString);
	}

	@Test
	public void reconnectionKeepsItsIdAndReceivesAgain() throws Exception {
		this.startStub();
		DRCNetConfig drcnetConfig = new DRCNetConfig();
		SyncState syncState = new SyncState(false);
		DRCNetProcesser processer = this.receiveOnce(drcnetConfig, syncState);
		assertEquals(0, processer.initProcesser());
		this.assertReceivesData(processer, drcnetConfig, new CacheBuff(), syncState);
		this.receiveOnce(drcnetConfig, syncState);
		// The stub hands out a new id for each id request, so a value of 1 after three connections
		// shows the later ones reused the stored id.
		assertEquals(1, syncState.id);
	}
}
