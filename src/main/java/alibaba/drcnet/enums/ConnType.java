package alibaba.drcnet.enums;

/**
 * Two connection types, each with a fixed integer code returned by getConnType; SyncState picks
 * MULTI when isMultiConn is set.
 */
public enum ConnType {
	SINGLE(4),
	MULTI(5);

	private final int connType;

	ConnType(int connType) {
		this.connType = connType;
	}

	public int getConnType() {
		return this.connType;
	}
}
