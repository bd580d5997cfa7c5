package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class IpUtil {

	/** The port of the channel's remote address, 0 when there is none. */
	public static int getRemotePort(Channel channel) {
		InetSocketAddress address = channel == null ? null : (InetSocketAddress) channel.remoteAddress();
		return address == null ? 0 : address.getPort();
	}
}
