/*
 * Connects to a server with Netty, feeds each received chunk to a NetDataProcesser on the single
 * event-loop thread, and copies the decoded bytes from a shared CacheBuff to an output stream on
 * the calling thread. The two threads meet in CacheBuff, Connection and the handler's failure
 * field. receive drains the buffer until the channel goes inactive and stops it. main builds
 * configs from command-line options and exits with 0 only when no exception reached the handler
 * and the sync was reported done.
 */
package alibaba.drcnet.example;

import alibaba.drcnet.buffer.CacheBuff;
import alibaba.drcnet.config.DRCNetConfig;
import alibaba.drcnet.config.UserConfig;
import alibaba.drcnet.connection.Connection;
import alibaba.drcnet.processer.DRCNetProcesser;
import alibaba.drcnet.processer.NetDataProcesser;
import alibaba.drcnet.util.SyncState;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DRCNetClientExample {
	private static final Logger log = LoggerFactory.getLogger(DRCNetClientExample.class);

	public static class ClientHandler extends ChannelInboundHandlerAdapter {
		private final NetDataProcesser processer;

		private final UserConfig userConfig;

		private final DRCNetConfig drcnetConfig;

		private final CacheBuff buf;

		private final SyncState syncState;

		private final Connection conn;

		/**
		 * Set on the event-loop thread and read by receive after the read loop ends, hence
		 * volatile; null means no exception was caught.
		 */
		public volatile Throwable failure = null;

		public ClientHandler(NetDataProcesser processer, UserConfig userConfig, DRCNetConfig drcnetConfig,
				CacheBuff buf, SyncState syncState, Connection conn) {
			this.processer = processer;
			this.userConfig = userConfig;
			this.drcnetConfig = drcnetConfig;
			this.buf = buf;
			this.syncState = syncState;
			this.conn = conn;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			ByteBuf byteBuf = (ByteBuf) msg;
			try {
				// The finally releases the buffer even when process throws, so process must take
				// what it needs from it before returning.
				this.processer.process(ctx, byteBuf, this.userConfig, this.drcnetConfig, this.buf, this.syncState, this.conn);
			} finally {
				byteBuf.release();
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			log.error("drcnet error: " + cause.getMessage(), cause);
			this.failure = cause;
			ctx.close();
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			// Without this stop, CacheBuff.read would wait forever once the server hangs up, and
			// receive would never return.
			this.buf.stop();
		}
	}

	public static boolean receive(String host, int port, NetDataProcesser processer, UserConfig userConfig,
			DRCNetConfig drcnetConfig, CacheBuff buf, SyncState syncState, Connection conn, OutputStream out) throws Exception {
		ClientHandler handler = new ClientHandler(processer, userConfig, drcnetConfig, buf, syncState, conn);
		EventLoopGroup group = new NioEventLoopGroup(1);
		try {
			// sync() waits only until the connection is set up and throws if that fails; data then
			// arrives on the event loop while this thread drains the buffer.
			new Bootstrap().group(group).channel(NioSocketChannel.class).handler(handler).connect(host, port).sync();
			for (byte[] data = buf.read(); null != data; data = buf.read()) {
				out.write(data);
			}
			out.flush();
		} finally {
			group.shutdownGracefully();
		}
		// True only means no exception reached the handler; main checks separately whether the
		// sync finished.
		return null == handler.failure;
	}

	public static void main(String[] args) throws Exception {
		UserConfig userConfig = new UserConfig();
		DRCNetConfig drcnetConfig = new DRCNetConfig();
		boolean useOldSync = false;
		for (String arg : Arrays.copyOfRange(args, 2, args.length)) {
			// The limit of 2 keeps any later '=' in the value, so "filter=db=a&b" gives key
			// "filter" and value "db=a&b".
			String[] keyValue = arg.split("=", 2);
			byte[] value = keyValue[1].getBytes(StandardCharsets.UTF_8);
			if ("sync".equals(keyValue[0])) {
				useOldSync = "old".equals(keyValue[1]);
			} else if ("auth".equals(keyValue[0])) {
				drcnetConfig.setClientAuthString(value);
			} else if ("token".equals(keyValue[0])) {
				// Accepts the token only when exactly len bytes arrived and they equal the
				// option's UTF-8 bytes; a token of any other length fails.
				drcnetConfig.setServerTokenAuthTool((token, len) -> Arrays.equals(value, Arrays.copyOf(token, len)));
			} else if ("extend".equals(keyValue[0])) {
				drcnetConfig.setExtendString(value);
			} else {
				userConfig.setParam(keyValue[0], keyValue[1]);
			}
		}
		DRCNetProcesser processer = new DRCNetProcesser();
		if (0 != processer.initProcesser()) {
			log.error("drcnet error: init processer failed");
			System.exit(1);
		}
		Connection conn = new Connection();
		boolean ok = receive(args[0], Integer.parseInt(args[1]), processer, userConfig, drcnetConfig,
				new CacheBuff(), new SyncState(useOldSync), conn, System.out);
		// A server that closes cleanly before the sync ends still lets receive return true, so
		// this turns that case into exit code 1.
		if (ok && false == conn.isSyncOK()) {
			log.error("drcnet error: the server closed before the sync was done");
			ok = false;
		}
		System.exit(ok ? 0 : 1);
	}
}
