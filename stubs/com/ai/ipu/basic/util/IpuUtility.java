package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's utility library (not published): only the error call the project uses.
 */
public class IpuUtility {

	/** Always throws: the callers rely on it to stop. */
	public static void error(String message) {
		throw new RuntimeException(message);
	}
}
