package alibaba.drcnet.buffer;

/**
 * Fixed-size receive buffer: moveIndex advances the write index and shrinks the room left by the
 * same n, and reiniSingleRecvBuf rewinds it to empty with bufLen bytes free.
 */
public class TempBuf {
	public byte[] recvDataBuffer = null;

	public int bufLen = 0;

	public int currentWriteIndex = 0;

	public int leftDataLen = 0;

	public int initTempBuf(int len) {
		this.recvDataBuffer = new byte[len];
		this.bufLen = len;
		this.reiniSingleRecvBuf();
		return 0;
	}

	public void moveIndex(int n) {
		this.currentWriteIndex += n;
		this.leftDataLen -= n;
	}

	public void reiniSingleRecvBuf() {
		this.currentWriteIndex = 0;
		this.leftDataLen = this.bufLen;
	}
}
