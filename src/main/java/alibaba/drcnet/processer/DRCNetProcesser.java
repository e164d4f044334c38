/*
 * Runs the client side of a framed network protocol as a byte-driven state machine over a Netty
 * channel. First it runs a handshake: check a fixed 25-byte string, read the server version, and
 * obtain or reuse a connection id. It may also run an authenticated key exchange that uses RSA to
 * deliver an AES key. Then it switches to a data phase that decodes each header-plus-body frame
 * into the shared CacheBuff. process is fed whatever bytes have arrived; each handler either
 * completes its field and advances state, or parks a partial field in a TempBuf and waits for
 * more. initProcesser must run first, because it creates the TempBufs, decoder and cipher objects
 * that the handlers use, and the handlers write their replies straight to the channel.
 */
package alibaba.drcnet.processer;

import alibaba.drcnet.buffer.CacheBuff;
import alibaba.drcnet.buffer.TempBuf;
import alibaba.drcnet.config.DRCNetConfig;
import alibaba.drcnet.config.UserConfig;
import alibaba.drcnet.connection.Connection;
import alibaba.drcnet.decoder.Decoder;
import alibaba.drcnet.decoder.lz4Decoder;
import alibaba.drcnet.enums.DRCNetCompressState;
import alibaba.drcnet.enums.DataProcessState;
import alibaba.drcnet.util.AesCrypto;
import alibaba.drcnet.util.Constant;
import alibaba.drcnet.util.MessageV1;
import alibaba.drcnet.util.RandomByte;
import alibaba.drcnet.util.RsaCrypto;
import alibaba.drcnet.util.ServerTokenAuthTool;
import alibaba.drcnet.util.SyncState;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DRCNetProcesser implements NetDataProcesser {
	private static final Logger log = LoggerFactory.getLogger(DRCNetProcesser.class);
	
	/**
	 * Tells processEncryptRecvLen which 4-byte length prefix it is filling, so one method can
	 * serve four prefixes and choose the matching next state.
	 */
	private enum RecvBufState{
		RECVING_SERVER_TOKEN_LEN,
		RECVING_RSA_PUBLIC_KEY_LEN,
		RECVING_SERVER_ENCRYPT_STRING_LEN,
		RECVING_SERVER_OK_STRING_LEN
	}
	
	/**
	 * Length of MAGIC_NUMBER_STR; tempAuthStringBuf is sized to this, so the comparison in
	 * processHandShake sees exactly that many bytes.
	 */
	private static final int MAGIC_NUMBER_SIZE = 25;
	
	private static final String MAGIC_NUMBER_STR = "kjnkjabhbanc283ubcsbhdc72";
	
	private static final String SYNC_DONE_STRING = "done";
	
	/**
	 * First bytes of outgoing messages: ASK_ID is sent alone, START_CONNECTION or SYNC_END_MSG
	 * opens the user-parameter message, and SINGLE_CONNECTION follows either of them.
	 */
	private static final byte ASK_ID = 1;
	
	private static final byte START_CONNECTION = 2;
	
	private static final byte SINGLE_CONNECTION = 4;

	private static final byte MULTI_CONNECTION = 5;
	
	/**
	 * SYNC_BEGIN_MSG is followed by the client sub-version 1, which the server's reply is checked
	 * against in processServerSubVersionMsg.
	 */
	private static final byte SYNC_BEGIN_MSG = 9;
	
	private static final byte SYNC_CONTINUE_MSG = 10;
	
	private static final byte SYNC_END_MSG = 11;
	
	/**
	 * Written as the second byte after SYNC_CONTINUE_MSG in both outgoing authentication messages
	 * (client auth string and RSA-encrypted key block).
	 */
	private static final byte SYNC_ENCRYPT_MSG = 0;
	
	/**
	 * The single byte the server must send in GET_HANDSHAKE before framed data starts.
	 */
	private static final byte ACCEPT_CONNECTION = 97;
	
	/**
	 * Current protocol step; process dispatches on it, and every handler that finishes a field
	 * sets the next one.
	 */
	private DRCNetCompressState state = DRCNetCompressState.MAGIC_NUMBER;
	
	@SuppressWarnings("unused")
	private DataProcessState dataProcessState = DataProcessState.READ_HEAD;
	
	private Decoder decoder = null;
	
	/**
	 * Id read from the server in processGetId and then copied into the shared SyncState.
	 */
	private long id = 0;
	
	/**
	 * Only 1 and 2 are accepted; version 2 servers append a 4-byte buffer size to the id, while
	 * version 1 implies 32 MiB.
	 */
	private long serverVersion = 0;
	
	/**
	 * Upper bound enforced by checkPackLen on server-sent control lengths, applied before
	 * encryptBuf is sized from them.
	 */
	public static final long maxCtlMsgLen = 5000;
	
	/**
	 * Frame flags: 129 and 131 bodies start with a 4-byte original length before the LZ4 data, 130
	 * and 132 bodies are the data itself, and 131 and 132 also need the AES cipher set up during
	 * the handshake.
	 */
	private static final short compressFlag = 129;
	
	private static final short uncompressFlag = 130; 
	
	private static final short compressAndEncryptFlag = 131;
	
	private static final short uncompressAndEncryptFlag = 132;
	
	/**
	 * Flag byte of the frame being read, masked to 0..255 so values above 127 match the flag
	 * constants.
	 */
	private short compressIndicate = 0;
	
	/**
	 * Number of body bytes handed to the decoder: the body length minus 4 for compressed frames,
	 * the full body length otherwise.
	 */
	private long compressSize = 0;
	
	/**
	 * Decoded size of the current frame, used to reserve room in the CacheBuff.
	 */
	private long orglenLen = 0;

	/**
	 * Accumulates the 25-byte opening string across reads.
	 */
	private TempBuf tempAuthStringBuf = null;
	
	/**
	 * Accumulates 4-byte lengths, the server version, and the 4- or 8-byte id reply.
	 */
	private TempBuf tempIntBuf = null;
	
	/**
	 * Holds variable-length handshake payloads; it starts at 13 bytes for the sub-version message
	 * and is resized by processEncryptRecvLen.
	 */
	private TempBuf encryptBuf = null;

	/**
	 * 5-byte frame header: one flag byte followed by a 4-byte body length.
	 */
	private byte[] compressHeader = null;

	/**
	 * Write position inside compressHeader while a header arrives in pieces.
	 */
	private int compressHeaderIndex = 0;
	
	/**
	 * Size of contetnBuffer, computed from the LZ4 worst-case compressed size of the negotiated
	 * buffer size.
	 */
	private int contentBufferSize = 0;
	
	/**
	 * Holds one frame body; it is allocated once the buffer size is known, in processGetId or
	 * processServerVersion.
	 */
	private byte[] contetnBuffer = null;
	
	private int contentBufferOffset = 0;
	
	/**
	 * Body length from the current header; leftData counts down from it, but this copy is kept for
	 * computing compressSize.
	 */
	private long contentLen = 0;
	
	private long recvServerBufSize = 0;
	
	/**
	 * Bytes still needed for the current header or body; it starts at 5 so the first read fills a
	 * whole header.
	 */
	private long leftData = 5;
	
	private AesCrypto aesCrypto = null;
	
	private RsaCrypto rsaCrypto = null;
	
	/**
	 * These four lengths are recorded for reference only; encryptBuf is sized from the same prefix
	 * value in processEncryptRecvLen.
	 */
	private long rsaPublicKeyLength = 0;
	
	private long serverTokenLength = 0;
	
	private long serverEncryptLen = 0;
			
	private long serverOkLen = 0;
	
	/**
	 * Indexes into Constant.exchangeString sent inside the RSA block; the server must return the
	 * AES-encrypted concatenation of those two strings.
	 */
	private int randomIndex1 = -1;
	
	private int randomIndex2 = -1;
	
	@Override
	public boolean process(ChannelHandlerContext ctx, ByteBuf byteBuf, UserConfig userConfig, 
			DRCNetConfig drcnetConfig, CacheBuff buf, SyncState syncState, Connection conn) throws Exception {
		// Loops until the input is drained; each handler consumes bytes, so a single call can pass
		// through several states.
		while(byteBuf.isReadable()){
			switch(this.state){
			case MAGIC_NUMBER:
				this.processHandShake(byteBuf);
				break;
			case SERVER_VERSION:
				this.processServerVersion(ctx, byteBuf, userConfig, drcnetConfig, buf, syncState);
				break;
			case GET_IDENTIFY:
				processGetId(ctx, byteBuf, userConfig, drcnetConfig, buf, syncState, conn);
				break;
			case GET_SUBVERSION_MSG_ENCRYPT_INFO:
				processServerSubVersionMsg(ctx, byteBuf, userConfig, drcnetConfig, syncState, conn);
				break;
			case ENCRYPT_AUTH_SERVER_TOKEN_LEN:
				processEncryptRecvLen(byteBuf, RecvBufState.RECVING_SERVER_TOKEN_LEN);
				break;
			case ENCRYPT_AUTH_SERVER_TOKEN:
				processServerToken(byteBuf, drcnetConfig);
				break;
			case ENCRYPT_AUTH_RSA_PUBLIC_KEY_LEN:
				processEncryptRecvLen(byteBuf, RecvBufState.RECVING_RSA_PUBLIC_KEY_LEN);
				break;
			case ENCRYPT_AUTH_RSA_PUBLIC_KEY:
				processRsaKey(ctx, byteBuf, drcnetConfig);
				break;
			case ENCRYPT_AUTH_SERVER_AES_ENCRYPT_LEN:
				processEncryptRecvLen(byteBuf, RecvBufState.RECVING_SERVER_ENCRYPT_STRING_LEN);
				break;
			case ENCRYPT_AUTH_SERVER_AES_ENCRYPT_CONTENT:
				processAesEncryptInfo(ctx, byteBuf);
				break;
			case ENCRYPT_AUTH_SERVER_OK_LEN:
				processEncryptRecvLen(byteBuf, RecvBufState.RECVING_SERVER_OK_STRING_LEN);
				break;
			case ENCRYPT_AUTH_SERVER_OK_CONTENT:
				processSyncDoneInfo(ctx, byteBuf, userConfig, syncState, conn);
				break;
			case GET_HANDSHAKE:
				processOKMsg(byteBuf);
				break;
			case READ_COMPRESS_HEADER:{
				// The 5-byte header may be split across reads; compressHeaderIndex and leftData
				// carry the partial progress between calls.
				int readableSize = byteBuf.readableBytes();
				if(readableSize >= this.leftData){
					byteBuf.readBytes(this.compressHeader, this.compressHeaderIndex, (int)this.leftData);
					this.compressIndicate = (short) (this.compressHeader[0]&255);
					// leftData is reused as the body length, so the body read that follows counts
					// down from it.
					this.leftData = MessageV1.getInt32(this.compressHeader, 1);
					this.contentLen = this.leftData;
					this.compressHeaderIndex = 0;
					this.state = DRCNetCompressState.READ_NET_RAW_DATA;
				}else{
					byteBuf.readBytes(this.compressHeader, this.compressHeaderIndex, readableSize);
					this.compressHeaderIndex += readableSize;
					this.leftData -= readableSize;
				}
				}
				break;
			case READ_NET_RAW_DATA:{
				int readableDataSize = byteBuf.readableBytes();
				if(readableDataSize >= this.leftData){
					byteBuf.readBytes(this.contetnBuffer, this.contentBufferOffset, (int)this.leftData);
					// For example, flag 129 with body length 1000: the first 4 body bytes give the
					// original length and compressSize becomes 996.
					if(compressIndicate == compressFlag || compressIndicate == compressAndEncryptFlag){
						this.orglenLen = MessageV1.getInt32(this.contetnBuffer, 0);
						this.compressSize = this.contentLen - 4;
					}else if(compressIndicate == uncompressFlag || compressIndicate == uncompressAndEncryptFlag){
						this.orglenLen = this.contentLen;
						this.compressSize = this.contentLen;
					}else{
						throw new Exception("read compress flag error");
					}
					// The frame is decoded before the header state is reset, so the next 5 bytes
					// start a fresh header.
					this.porcessCompressContent(buf);
					this.contentBufferOffset = 0;
					this.leftData = 5;
					this.state = DRCNetCompressState.READ_COMPRESS_HEADER;
				}else{
					// Partial body: the bytes are appended at contentBufferOffset, and the frame
					// completes on a later call.
					byteBuf.readBytes(this.contetnBuffer, this.contentBufferOffset, readableDataSize);
					this.contentBufferOffset += readableDataSize;
					this.leftData -= readableDataSize;
				}
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Last step of the encrypted handshake: the server's reply bytes must read "done" as a plain
	 * string. Then the connection is marked synced and the user parameters are sent as a new sync
	 * with an AES-encrypted URL string, after which the single accept byte is expected.
	 */
	public void processSyncDoneInfo(ChannelHandlerContext ctx, ByteBuf byteBuf, UserConfig userConfig, 
			SyncState syncState, Connection conn) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.encryptBuf.leftDataLen){
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, this.encryptBuf.leftDataLen);
			if(false == SYNC_DONE_STRING.equals(new String(this.encryptBuf.recvDataBuffer))){
				throw new Exception("drcnet error: sync done compare failed");
			}
			ByteBuf temp = Unpooled.buffer();
			conn.setSyncOK();
			sendUserParam(temp, ctx, userConfig, syncState, true, true);
			this.state = DRCNetCompressState.GET_HANDSHAKE;
		}else{
			log.warn("drcnet, sync recv half server content lenth, recv size " + readableSize);
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, readableSize);
			this.encryptBuf.moveIndex(readableSize);
		}
	}
	
	/**
	 * Proves the server recovered the AES key from the RSA block. The received bytes are decrypted
	 * and must equal exchangeString[randomIndex1] followed by exchangeString[randomIndex2].
	 * Encrypt is then applied to that same pair, and compareBytes is sent back with only a 4-byte
	 * length prefix and no type bytes.
	 */
	private void processAesEncryptInfo(ChannelHandlerContext ctx, ByteBuf byteBuf) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.encryptBuf.leftDataLen){
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, this.encryptBuf.leftDataLen);
			if(0 > this.aesCrypto.decrypt(this.encryptBuf.recvDataBuffer, 0, this.encryptBuf.bufLen)){
				throw new Exception("drcnet error: aes drscrypt failed");
			}
			byte[] authBytes1 = Constant.exchangeString[this.randomIndex1].getBytes();
			byte[] authBytes2 = Constant.exchangeString[this.randomIndex2].getBytes();
			byte[] compareBytes = new byte[authBytes1.length + authBytes2.length];
			System.arraycopy(authBytes1, 0, compareBytes, 0, authBytes1.length);
			System.arraycopy(authBytes2, 0, compareBytes, authBytes1.length, authBytes2.length);
			if(false == RandomByte.byteArrayCompare(compareBytes, this.encryptBuf.recvDataBuffer)){
				throw new Exception("drcnet error: server encrypt byte comapre failed");
			}
			if(0 > this.aesCrypto.encrypt(compareBytes, 0, compareBytes.length)){
				throw new Exception("drcnet error: encrypt sync string failed");
			}
		
			
			ByteBuf temp = Unpooled.buffer();
			byte[] sendBuf = new byte[4];
			MessageV1.putInt32(sendBuf, 0, compareBytes.length);
			temp.writeBytes(sendBuf);
			temp.writeBytes(compareBytes);
			ctx.channel().writeAndFlush(temp);
			this.state = DRCNetCompressState.ENCRYPT_AUTH_SERVER_OK_LEN;
		}else{
			log.warn("drcnet, sync recv half server content lenth, recv size " + readableSize);
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, readableSize);
			this.encryptBuf.moveIndex(readableSize);
		}
	}
	
	/**
	 * The plaintext is laid out as follows: bytes 0-3 hold 16, 4-19 the AES key, 20-23 hold 16,
	 * 24-39 the IV, 40-47 the two random indexes, 48-51 the extend-string length, and the extend
	 * string follows from byte 52. For example, an extend length of 10 gives a 62-byte block. The
	 * block is RSA-encrypted under the server's public key and sent after SYNC_CONTINUE_MSG,
	 * SYNC_ENCRYPT_MSG and a 4-byte ciphertext length.
	 */
	private void processRsaKey(ChannelHandlerContext ctx, ByteBuf byteBuf, DRCNetConfig drcnetConfig) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.encryptBuf.leftDataLen){
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, this.encryptBuf.leftDataLen);
			if(this.rsaCrypto.initEncryptCompt(this.encryptBuf.recvDataBuffer, null) < 0){
				log.error("drcnet: init rsa failed");
				throw new Exception("drcnet error: init rsa failed");
			}
			byte[] aesPrivateKey = RandomByte.getRandomBytes(16);
			byte[] aesIV = RandomByte.getRandomBytes(16);
			this.randomIndex1 = RandomByte.nextInt(Constant.exchangeStringSize);
			this.randomIndex2 = RandomByte.nextInt(Constant.exchangeStringSize);
			byte[] toEncryptBuf = new byte[52 + drcnetConfig.getExtendStringLen()];
			MessageV1.putInt32(toEncryptBuf, 0, 16);
			System.arraycopy(aesPrivateKey, 0, toEncryptBuf, 4, 16);
			MessageV1.putInt32(toEncryptBuf, 20, 16);
			System.arraycopy(aesIV, 0, toEncryptBuf, 24, 16);
			MessageV1.putInt32(toEncryptBuf, 40, this.randomIndex1);
			MessageV1.putInt32(toEncryptBuf, 44, this.randomIndex2);
			MessageV1.putInt32(toEncryptBuf, 48, drcnetConfig.extendStringLen);
			if(null != drcnetConfig.getExtendString()){
				System.arraycopy(drcnetConfig.getExtendString(), 0, toEncryptBuf, 52, drcnetConfig.getExtendStringLen());
			}
			byte[] toSendEncryptedbuff = this.rsaCrypto.encrypt(toEncryptBuf);
		
			ByteBuf temp = Unpooled.buffer();
			byte[] sendBuf = new byte[6];
			sendBuf[0] = SYNC_CONTINUE_MSG;
			sendBuf[1] = SYNC_ENCRYPT_MSG;
			MessageV1.putInt32(sendBuf, 2, toSendEncryptedbuff.length);
			temp.writeBytes(sendBuf);
			temp.writeBytes(toSendEncryptedbuff);
			ctx.channel().writeAndFlush(temp);
			// The local AES cipher is initialized from the shuffled key and IV, not from the bytes
			// placed in the RSA block.
			RandomByte.shuffleByte(aesPrivateKey, 16);
			RandomByte.shuffleByte(aesIV, 16);
			if(0 > this.aesCrypto.initEncryptCompt(aesPrivateKey, aesIV)){
				throw new Exception("drcnet error: ase crypto failed");
			}
			this.state = DRCNetCompressState.ENCRYPT_AUTH_SERVER_AES_ENCRYPT_LEN;
		}else{
			log.warn("drcnet, sync recv half server rsa lenth, recv size " + readableSize);
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, readableSize);
			this.encryptBuf.moveIndex(readableSize);
		}
		
	}
	
	/**
	 * The received token is judged by the ServerTokenAuthTool from the config; false aborts, with
	 * the token text in the exception message.
	 */
	private void processServerToken(ByteBuf byteBuf, DRCNetConfig drcnetConfig) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.encryptBuf.leftDataLen){
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, this.encryptBuf.leftDataLen);
			ServerTokenAuthTool serverAuthFunc = drcnetConfig.getServerTokenAuthTool();
			if(false == serverAuthFunc.authServerToken(this.encryptBuf.recvDataBuffer, this.encryptBuf.bufLen)){
				throw new Exception("auth server failed, token is " + new String(this.encryptBuf.recvDataBuffer));
			}
			this.state = DRCNetCompressState.ENCRYPT_AUTH_RSA_PUBLIC_KEY_LEN;
		}else{
			log.warn("drcnet, sync recv half server rsa lenth, recv size " + readableSize);
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, readableSize);
			this.encryptBuf.moveIndex(readableSize);
		}
	}
	
	/**
	 * Reads a 4-byte length and records it in the field matching recv_state. It rejects values
	 * above maxCtlMsgLen, prepares encryptBuf for that many bytes, and resets tempIntBuf to 4 for
	 * the next prefix. For example, 300 prepares a 300-byte payload, while 6000 throws.
	 */
	private void processEncryptRecvLen(ByteBuf byteBuf, RecvBufState recv_state) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.tempIntBuf.leftDataLen){
			byteBuf.readBytes(this.tempIntBuf.recvDataBuffer, this.tempIntBuf.currentWriteIndex, this.tempIntBuf.leftDataLen);
			switch(recv_state){
			case RECVING_SERVER_TOKEN_LEN:
				this.serverTokenLength = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
				this.state = DRCNetCompressState.ENCRYPT_AUTH_SERVER_TOKEN;
				break;
			case RECVING_RSA_PUBLIC_KEY_LEN:
				this.rsaPublicKeyLength = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
				this.state = DRCNetCompressState.ENCRYPT_AUTH_RSA_PUBLIC_KEY;
				break;
			case RECVING_SERVER_ENCRYPT_STRING_LEN:
				this.serverEncryptLen = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
				this.state = DRCNetCompressState.ENCRYPT_AUTH_SERVER_AES_ENCRYPT_CONTENT;
				break;
			case RECVING_SERVER_OK_STRING_LEN:
				this.serverOkLen = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
				this.state = DRCNetCompressState.ENCRYPT_AUTH_SERVER_OK_CONTENT;
				break;
				default:
					throw new Exception("drcnet error: unknow len type");
			}
			// The field is assigned in the switch above before this bound check, so a rejected
			// length still appears in the field.
			long toRecvBufLen = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
			this.checkPackLen(toRecvBufLen);
			this.encryptBuf.initTempBuf((int)toRecvBufLen);
			this.tempIntBuf.initTempBuf(4);
		}else{
			log.warn("drcnet, sync recv half server rsa lenth, recv size " + readableSize);
			byteBuf.readBytes(this.tempIntBuf.recvDataBuffer, this.tempIntBuf.currentWriteIndex, readableSize);
			this.tempIntBuf.moveIndex(readableSize);
		}
	}
	
	/**
	 * Parses the 13-byte sub-version reply: sub-version at offset 0, max message id at 4, a flag
	 * word at 8 and the force-encrypt byte at 12. The sub-version must be at least 1 and the max
	 * id positive.
	 */
	private void processServerSubVersionMsg(ChannelHandlerContext ctx, ByteBuf byteBuf, UserConfig userConfig, 
			DRCNetConfig drcnetConfig, SyncState syncState, Connection conn) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.encryptBuf.leftDataLen){
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, this.encryptBuf.leftDataLen);
			long serverSubVersion = MessageV1.getInt32(this.encryptBuf.recvDataBuffer, 0);
			long serverMaxMessageID = MessageV1.getInt32(this.encryptBuf.recvDataBuffer, 4);
			@SuppressWarnings("unused")
			long encryptFuncFlag = MessageV1.getInt32(this.encryptBuf.recvDataBuffer, 8);
			boolean forceEncrypt = this.encryptBuf.recvDataBuffer[12] != 0;
			// This method only ever sets force-encrypt to true, so a SyncState that already
			// requires encryption stays on the encrypted path.
			if(true == forceEncrypt){
				syncState.setForceEncrypt(true);
			}
			if(1 > serverSubVersion){
				log.error("sub version , client:1 should smaller than server: " + serverSubVersion);
				throw new Exception("drcnet error: sub version check failed");
			}
			if(0 >= serverMaxMessageID){
				log.error("invalid message id: " + serverMaxMessageID);
				throw new Exception("drcnet error: invliad message id " + serverMaxMessageID);
			}
			syncState.setMaxMessageID(serverMaxMessageID);
			log.info("New Sync: using id " + syncState.isIDidenRequired() + ", using encrypt " + syncState.isForceEncrypt() +
					", max message id from server " + syncState.getMaxMessageID());
			ByteBuf temp = Unpooled.buffer();
			// Without encryption, the user parameters go out immediately as a new sync in plain
			// form.
			if(false == syncState.isForceEncrypt()){
				conn.setSyncOK();
				sendUserParam(temp, ctx, userConfig, syncState, true, false);
				this.state = DRCNetCompressState.GET_HANDSHAKE;
				return;
			}else{
				// The encrypted path needs the client auth string, its positive length and the
				// token tool before anything is sent.
				if((null == drcnetConfig.getClientAuthString())
						|| (null == drcnetConfig.getServerTokenAuthTool())
						|| (0 >= drcnetConfig.getClientAuthStringLen())){
					throw new Exception("client auth string is null or server auth tool is null");
				}
				byte[] sendBuf = new byte[6];
				sendBuf[0] = SYNC_CONTINUE_MSG;
				sendBuf[1] = SYNC_ENCRYPT_MSG;
				MessageV1.putInt32(sendBuf, 2, drcnetConfig.getClientAuthStringLen());
				temp.writeBytes(sendBuf);
				temp.writeBytes(drcnetConfig.getClientAuthString());
				ctx.channel().writeAndFlush(temp);
				this.tempIntBuf.initTempBuf(4);
				this.state = DRCNetCompressState.ENCRYPT_AUTH_SERVER_TOKEN_LEN;
			}
		}else{
			log.warn("drcnet, sync recv half server subversion, recv size " + readableSize);
			byteBuf.readBytes(this.encryptBuf.recvDataBuffer, this.encryptBuf.currentWriteIndex, readableSize);
			this.encryptBuf.moveIndex(readableSize);
		}
		
	}
	
	/**
	 * Consumes exactly one byte, which must be ACCEPT_CONNECTION; leftData and compressHeaderIndex
	 * still hold their initial values, so the first frame header reads cleanly.
	 */
	private void processOKMsg(ByteBuf byteBuf) throws Exception{
		if(byteBuf.readByte() == ACCEPT_CONNECTION){
			log.info("accept");
		}else{
			throw new Exception("drcnet: recv hand shake failed");
		}
		this.state = DRCNetCompressState.READ_COMPRESS_HEADER;
		return;
	}
	
	/**
	 * Valid only while SyncState has no id and its id is -1; otherwise the lock taken in
	 * processServerVersion is released and it throws. On a partial read the lock stays held across
	 * calls until the reply is complete or rejected.
	 */
	private void processGetId(ChannelHandlerContext ctx, ByteBuf byteBuf, UserConfig userConfig,  
			DRCNetConfig drcnetConfig, CacheBuff buf, SyncState syncState, Connection conn) throws Exception{
		if(false == syncState.hasId && -1 == syncState.id){
			int readableSize = byteBuf.readableBytes();
			if(readableSize >= this.tempIntBuf.leftDataLen){
				byteBuf.readBytes(this.tempIntBuf.recvDataBuffer, this.tempIntBuf.currentWriteIndex, this.tempIntBuf.leftDataLen);
				this.id = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
				if(this.serverVersion == 2){
					this.recvServerBufSize = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 4);
				}else if(serverVersion == 1){
					// Version 1 replies carry no size, so 32 MiB (33554432 bytes) is assumed.
					this.recvServerBufSize = 32*1024*1024;
				}
				// The size is checked before the lock is released and the id published, so an
				// invalid reply leaves SyncState without an id.
				if(this.recvServerBufSize <= 0 || this.recvServerBufSize > Integer.MAX_VALUE){
					syncState.releaseLock();
					log.error("invalid server buf size: " + this.recvServerBufSize);
					throw new Exception("drcnet error: invalid server buf size " + this.recvServerBufSize);
				}
				log.info("alloc id=" + this.id + ", server buf size: " + this.recvServerBufSize);
				syncState.id = this.id;
				syncState.hasId = true;
				syncState.releaseLock();
				drcnetConfig.setBufSize((int)this.recvServerBufSize);
				LZ4Factory factory = LZ4Factory.fastestInstance();
				LZ4Compressor compressor = factory.fastCompressor();
				// Adds 9 bytes of slack and rounds up to a multiple of 1024: a worst case of 1000
				// gives 1009, stored as 1024, and 1020 gives 1029, stored as 2048.
				this.contentBufferSize = (compressor.maxCompressedLength(drcnetConfig.getBufSize()) + 1023 + 9)/1024*1024;
				this.contetnBuffer = new byte[this.contentBufferSize];
				log.warn("recv buf size is:" + this.contentBufferSize);
				if(null == buf){
					throw new Exception("drcnet error: parent buffer can't be null");
				}
				buf.initBuf(drcnetConfig.getBufSize());
				if(null == conn){
					throw new Exception("drcnet error: parent connection is null");
				}
				// The old path skips sub-version negotiation; the new path sends SYNC_BEGIN_MSG
				// with sub-version 1 and reads the reply into encryptBuf at its initial 13-byte
				// size.
				if(syncState.isUseOldConnecionSyncWay()){
					conn.setSyncOK();
					ByteBuf temp = Unpooled.buffer();
					sendUserParam(temp, ctx, userConfig, syncState, false, false);
					this.state = DRCNetCompressState.GET_HANDSHAKE;
				}else{
					byte[] sendBuf = new byte[5];
					sendBuf[0] = SYNC_BEGIN_MSG;
					MessageV1.putInt32(sendBuf, 1, 1);
					ByteBuf temp = Unpooled.buffer();
					temp.writeBytes(sendBuf);
					ctx.channel().writeAndFlush(temp);
					this.state = DRCNetCompressState.GET_SUBVERSION_MSG_ENCRYPT_INFO;
				}
			}else{
				byteBuf.readBytes(this.tempIntBuf.recvDataBuffer, this.tempIntBuf.currentWriteIndex, readableSize);
				this.tempIntBuf.moveIndex(readableSize);
			}
		}else{
			syncState.releaseLock();
			log.error("get id dumpliacted");
			throw new Exception("get id dumpliacted");
		}
	}

	/**
	 * Reads the 4-byte version and takes the SyncState lock. Without an id it sends ASK_ID and
	 * keeps the lock for processGetId. With an id it reuses it, sizes the content and cache
	 * buffers from the configured size, sends START_CONNECTION parameters and releases the lock.
	 */
	private void processServerVersion(ChannelHandlerContext ctx, ByteBuf byteBuf, UserConfig userConfig, 
			DRCNetConfig drcnetConfig, CacheBuff buf, SyncState syncState) throws Exception{
		int readableSize = byteBuf.readableBytes();
		if(readableSize >= this.tempIntBuf.leftDataLen){
			byteBuf.readBytes(this.tempIntBuf.recvDataBuffer, this.tempIntBuf.currentWriteIndex, this.tempIntBuf.leftDataLen);
			this.serverVersion = MessageV1.getInt32(this.tempIntBuf.recvDataBuffer, 0);
			log.info("get server version " + this.serverVersion);
			syncState.getLock();
			ByteBuf temp = Unpooled.buffer();
			if(false == syncState.hasId){
				temp.writeByte(ASK_ID);
				ctx.channel().writeAndFlush(temp);
				this.state = DRCNetCompressState.GET_IDENTIFY;
			}else{
				this.contentBufferSize = (LZ4Factory.fastestInstance().fastCompressor().maxCompressedLength(drcnetConfig.getBufSize()) + 1023 + 9)/1024*1024;
				this.contetnBuffer = new byte[this.contentBufferSize];
				buf.initBuf(drcnetConfig.getBufSize());
				sendUserParam(temp, ctx, userConfig, syncState, false, false);
				this.state = DRCNetCompressState.GET_HANDSHAKE;
				syncState.releaseLock();
			}
			// version 2 servers send the id followed by their buffer size
			if(this.serverVersion == 2){
				this.tempIntBuf.initTempBuf(8);
			}else if(this.serverVersion == 1){
				this.tempIntBuf.reiniSingleRecvBuf();
			}else{
				if(false == syncState.hasId){
					syncState.releaseLock();
				}
				throw new Exception("drcnet server version not match: " + this.serverVersion);
			}
		}else{
			log.warn("drcnet, sync recv half server version, recv size " + readableSize);
			byteBuf.readBytes(this.tempIntBuf.recvDataBuffer, this.tempIntBuf.currentWriteIndex, readableSize);
			this.tempIntBuf.moveIndex(readableSize);
		}
	}
	
	/**
	 * Accumulates 25 bytes in tempAuthStringBuf and compares them as a string; only a full match
	 * advances to SERVER_VERSION, whose read uses the 4-byte tempIntBuf set by initProcesser.
	 */
	private void processHandShake(ByteBuf byteBuf) throws Exception{
		int readAbleSize = byteBuf.readableBytes();
		if(readAbleSize >= this.tempAuthStringBuf.leftDataLen){
			byteBuf.readBytes(this.tempAuthStringBuf.recvDataBuffer, 
					this.tempAuthStringBuf.currentWriteIndex, this.tempAuthStringBuf.leftDataLen);
			String magicNumber = new String(this.tempAuthStringBuf.recvDataBuffer);
			if(false == magicNumber.equals(MAGIC_NUMBER_STR)){
				throw new Exception("magic number compare failed, drcnet sync failed:" + magicNumber);
			}
		}else{
			log.warn("drc net sync recv half magic number, recv size " + readAbleSize);
			byteBuf.readBytes(this.tempAuthStringBuf.recvDataBuffer, 
					this.tempAuthStringBuf.currentWriteIndex, readAbleSize);
			this.tempAuthStringBuf.moveIndex(readAbleSize);
			return;
		}
		this.state = DRCNetCompressState.SERVER_VERSION;
	}
	
	
	/**
	 * Reserves orglenLen bytes in the CacheBuff, where a negative result aborts. The decoder
	 * chosen by the flag writes into buf.writeBuf.buff at writePos, and the count it returns is
	 * committed with putData. Compressed frames are read from offset 4 to skip their
	 * original-length prefix.
	 */
	private void porcessCompressContent(CacheBuff buf) throws Exception{
		int writeIndex = buf.detectWriteable((int)this.orglenLen);
		if(writeIndex < 0){
			throw new Exception("put buf failed, client may have stopped");
		}
		int moveIndex = 0;
		switch(this.compressIndicate){
		case compressFlag: 
			moveIndex = this.decoder.decoderWithCompress(this.contetnBuffer, 4, 
					buf.writeBuf.buff, buf.writeBuf.writePos, (int)(this.compressSize), (int)(this.orglenLen));
			break;
		case uncompressFlag:{
			moveIndex = this.decoder.decoder(this.contetnBuffer, 0, 
					buf.writeBuf.buff, buf.writeBuf.writePos, (int)this.orglenLen);
		}
		break;
		case compressAndEncryptFlag:
			moveIndex = this.decoder.decoderWithCompressAndDecrypt(this.contetnBuffer, 4, 
					buf.writeBuf.buff, buf.writeBuf.writePos, (int)(this.compressSize), 
					(int)(this.orglenLen), this.aesCrypto);
			break;
		case uncompressAndEncryptFlag:
			moveIndex = this.decoder.decoderWithDecrypt(this.contetnBuffer, 0, 
					buf.writeBuf.buff, buf.writeBuf.writePos, (int)this.orglenLen, this.aesCrypto);
			break;
		default:
			throw new Exception("drcnet exception: read unkonw type flag");
		}
		if(moveIndex < 0){
			throw new Exception("drcnet error: drcnet decoder failed");
		}
		buf.putData(moveIndex);
	}
	
	/**
	 * Message layout: for a new sync, SYNC_END_MSG plus a 4-byte connection type, otherwise
	 * START_CONNECTION. Then come SINGLE_CONNECTION, a 4-byte id, a 4-byte data length and the URL
	 * string bytes. These ints use Netty's big-endian writeInt, while the other messages use
	 * MessageV1.putInt32.
	 */
	private void sendUserParam(ByteBuf temp, ChannelHandlerContext ctx, UserConfig userConfig, 
			SyncState syncState, boolean isNewSync, boolean needEncrypt) throws Exception{
		if(true == isNewSync){
		    temp.writeByte(SYNC_END_MSG);
		    temp.writeInt(syncState.getConnType().getConnType());
		}else{
		    temp.writeByte(START_CONNECTION);
		}
	    
	    if(syncState.isMultiConn){
	    	log.warn("multi conn started, not support");
	    	throw new Exception("multi conn started");
	    }else{
	    	temp.writeByte(SINGLE_CONNECTION);
	    	log.warn("single conn start");
	        temp.writeInt((int)syncState.id);
	        String urlString = userConfig.toUrlString();
	        byte[] data = urlString.getBytes();
	        // Encryption runs before the length is written, so the length covers the bytes
	        // actually sent.
	        if((true == needEncrypt) && (0 >this.aesCrypto.encrypt(data, 0, data.length))){
	        	throw new Exception("drcnet error: encrypt user data failed");
	        }
	        temp.writeInt(data.length);
	        temp.writeBytes(data);
	    }
	    ctx.channel().writeAndFlush(temp);
	}
	
	/**
	 * Bounds only the upper end, at 5000 bytes.
	 */
	private void checkPackLen(long len) throws Exception{
		if(len > maxCtlMsgLen){
			throw new Exception("drcnet error: read unreasonable length");
		}
		return;
	}
	
	@Override
	public int initProcesser(){
		this.decoder = new lz4Decoder();
		this.tempIntBuf = new TempBuf();
		this.tempAuthStringBuf = new TempBuf();
		this.encryptBuf = new TempBuf();
		this.compressHeader = new byte[5];
		this.compressHeaderIndex = 0;
		this.aesCrypto = new AesCrypto();
		this.rsaCrypto = new RsaCrypto();
		if((null != this.decoder) && (null != this.compressHeader)
				&& (null != this.rsaCrypto) && (null != this.aesCrypto)){
			this.state = DRCNetCompressState.MAGIC_NUMBER;
			this.dataProcessState = DataProcessState.READ_HEAD;
			this.contentLen = 0;
			this.orglenLen = 0;
			this.leftData = 5;
			return this.decoder.initDecoder()
					+ this.tempIntBuf.initTempBuf(4) 
					+ this.tempAuthStringBuf.initTempBuf(DRCNetProcesser.MAGIC_NUMBER_SIZE)
					+ this.encryptBuf.initTempBuf(13);
		}else{
			return -1;
		}
	}

}
