package alibaba.drcnet.enums;

/**
 * Declares a single processing state, READ_HEAD.
 */
public enum DataProcessState {
	READ_HEAD
}
