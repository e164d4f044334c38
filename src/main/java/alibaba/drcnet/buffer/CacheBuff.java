/*
 * Hands bytes from one writer thread to one reader thread through a single array guarded by this
 * object's monitor. The writer gets a free offset from detectWriteable, fills writeBuf.buff there
 * itself, then publishes n bytes with putData; read takes everything between readPos and writePos.
 */
package alibaba.drcnet.buffer;

import java.util.Arrays;

public class CacheBuff {
	public static class WriteBuf {
		public byte[] buff = null;

		public int writePos = 0;
	}

	public final WriteBuf writeBuf = new WriteBuf();

	private int readPos = 0;

	private boolean stopped = false;

	public synchronized void initBuf(int size) {
		this.writeBuf.buff = new byte[size];
		this.writeBuf.writePos = 0;
		this.readPos = 0;
	}

	public synchronized int detectWriteable(int len) throws InterruptedException {
		if (null == this.writeBuf.buff || len > this.writeBuf.buff.length) {
			return -1;
		}
		// When the tail lacks room, both positions rewind to 0 only after the reader has caught
		// up; for example capacity 8192, writePos 8000, readPos 8000 and len 500 return 0.
		while (false == this.stopped && this.writeBuf.writePos + len > this.writeBuf.buff.length) {
			if (this.readPos == this.writeBuf.writePos) {
				this.writeBuf.writePos = 0;
				this.readPos = 0;
			} else {
				this.wait();
			}
		}
		return this.stopped ? -1 : this.writeBuf.writePos;
	}

	public synchronized void putData(int n) {
		this.writeBuf.writePos += n;
		this.notifyAll();
	}

	public synchronized byte[] read() throws InterruptedException {
		while (this.readPos == this.writeBuf.writePos) {
			if (this.stopped) {
				return null;
			}
			this.wait();
		}
		byte[] data = Arrays.copyOfRange(this.writeBuf.buff, this.readPos, this.writeBuf.writePos);
		this.readPos = this.writeBuf.writePos;
		this.notifyAll();
		return data;
	}

	public synchronized void stop() {
		this.stopped = true;
		this.notifyAll();
	}
}
