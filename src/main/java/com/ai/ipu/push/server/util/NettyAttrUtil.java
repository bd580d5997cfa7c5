/*
 * Stores and reads a client id through a Netty channel attribute.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * The client id kept as a channel attribute.
 */
public class NettyAttrUtil {
	private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

	public static void setClientId(Channel channel, String clientId) {
		channel.attr(CLIENT_ID).set(clientId);
	}

	public static String takeClientId(Channel channel) {
		// Returns null until setClientId runs, for example before the client's CONNECT.
		return channel.attr(CLIENT_ID).get();
	}
}
