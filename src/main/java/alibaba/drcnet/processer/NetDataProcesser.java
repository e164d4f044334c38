/*
 * Contract between the Netty handler and the protocol logic: initProcesser returns 0 on success,
 * and process is called once per received chunk with the shared config, buffer, sync state and
 * connection.
 */
package alibaba.drcnet.processer;

import alibaba.drcnet.buffer.CacheBuff;
import alibaba.drcnet.config.DRCNetConfig;
import alibaba.drcnet.config.UserConfig;
import alibaba.drcnet.connection.Connection;
import alibaba.drcnet.util.SyncState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

public interface NetDataProcesser {
	boolean process(ChannelHandlerContext ctx, ByteBuf byteBuf, UserConfig userConfig,
			DRCNetConfig drcnetConfig, CacheBuff buf, SyncState syncState, Connection conn) throws Exception;

	int initProcesser();
}
