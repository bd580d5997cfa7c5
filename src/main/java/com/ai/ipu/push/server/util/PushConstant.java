/*
 * Holds the string code used to tag disconnect debug lines.
 */
package com.ai.ipu.push.server.util;

public class PushConstant {

	public static class LogCode {
		public static final String disconnCode = "DISCONNECT";
	}
}
