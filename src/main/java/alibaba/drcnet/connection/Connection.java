package alibaba.drcnet.connection;

/**
 * One-way flag that the sync finished; it is volatile so a set on the network thread is seen by
 * main.
 */
public class Connection {
	private volatile boolean syncOK = false;

	public void setSyncOK() {
		this.syncOK = true;
	}

	public boolean isSyncOK() {
		return this.syncOK;
	}
}
