/*
 * Session state that outlives one connection: the id and whether one is held, the connection type,
 * forced encryption, the highest message id, and the sync way fixed at construction. getLock and
 * releaseLock wrap one ReentrantLock, and callers must pair them.
 */
package alibaba.drcnet.util;

import java.util.concurrent.locks.ReentrantLock;

import alibaba.drcnet.enums.ConnType;

public class SyncState {
	public boolean hasId = false;

	/**
	 * Stays -1 until an id is assigned; the jobs test shows it kept at 1 across reconnections.
	 */
	public long id = -1;

	public boolean isMultiConn = false;

	private final ReentrantLock lock = new ReentrantLock();

	private final boolean useOldConnecionSyncWay;

	private boolean forceEncrypt = false;

	private long maxMessageID = 0;

	public SyncState(boolean useOldConnecionSyncWay) {
		this.useOldConnecionSyncWay = useOldConnecionSyncWay;
	}

	public void getLock() {
		this.lock.lock();
	}

	public void releaseLock() {
		this.lock.unlock();
	}

	public boolean isForceEncrypt() {
		return this.forceEncrypt;
	}

	public void setForceEncrypt(boolean forceEncrypt) {
		this.forceEncrypt = forceEncrypt;
	}

	public long getMaxMessageID() {
		return this.maxMessageID;
	}

	public void setMaxMessageID(long maxMessageID) {
		this.maxMessageID = maxMessageID;
	}

	public boolean isIDidenRequired() {
		return this.hasId;
	}

	public boolean isUseOldConnecionSyncWay() {
		return this.useOldConnecionSyncWay;
	}

	public ConnType getConnType() {
		return this.isMultiConn ? ConnType.MULTI : ConnType.SINGLE;
	}
}
