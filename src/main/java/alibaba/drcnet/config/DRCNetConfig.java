package alibaba.drcnet.config;

import alibaba.drcnet.util.ServerTokenAuthTool;

/**
 * Holds the client's handshake settings: an extend string, an auth string, a callback that judges
 * the server's token, and a buffer size that stays 0 unless setBufSize is called.
 */
public class DRCNetConfig {
	private byte[] extendString = null;

	/**
	 * setExtendString keeps this equal to the array length, and sets it to 0 when the string is
	 * null.
	 */
	public int extendStringLen = 0;

	private byte[] clientAuthString = null;

	private ServerTokenAuthTool serverTokenAuthTool = null;

	private int bufSize = 0;

	public byte[] getExtendString() {
		return this.extendString;
	}

	public int getExtendStringLen() {
		return this.extendStringLen;
	}

	public void setExtendString(byte[] extendString) {
		this.extendString = extendString;
		this.extendStringLen = null == extendString ? 0 : extendString.length;
	}

	public byte[] getClientAuthString() {
		return this.clientAuthString;
	}

	public int getClientAuthStringLen() {
		// Computed from the array on each call, so it always matches the current auth string, and
		// is 0 when none is set.
		return null == this.clientAuthString ? 0 : this.clientAuthString.length;
	}

	public void setClientAuthString(byte[] clientAuthString) {
		this.clientAuthString = clientAuthString;
	}

	public ServerTokenAuthTool getServerTokenAuthTool() {
		return this.serverTokenAuthTool;
	}

	public void setServerTokenAuthTool(ServerTokenAuthTool serverTokenAuthTool) {
		this.serverTokenAuthTool = serverTokenAuthTool;
	}

	public int getBufSize() {
		return this.bufSize;
	}

	public void setBufSize(int bufSize) {
		this.bufSize = bufSize;
	}
}
