package alibaba.drcnet.util;

/**
 * A fixed table of twelve words; exchangeStringSize is its length, 12.
 */
public class Constant {
	public static final String[] exchangeString = {
		"alpha", "bravo", "charlie", "delta", "echo", "foxtrot",
		"golf", "hotel", "india", "juliet", "kilo", "lima"
	};

	public static final int exchangeStringSize = exchangeString.length;
}
