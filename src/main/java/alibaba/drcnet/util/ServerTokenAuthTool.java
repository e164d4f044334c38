package alibaba.drcnet.util;

/**
 * Callback that accepts or rejects the server's token, given the token buffer and its valid length
 * len.
 */
public interface ServerTokenAuthTool {
	boolean authServerToken(byte[] token, int len);
}
