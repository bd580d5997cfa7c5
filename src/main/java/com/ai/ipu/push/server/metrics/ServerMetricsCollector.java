package com.ai.ipu.push.server.metrics;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

/**
 * The open MQTT connections: each accepted channel joins, and a closed one leaves by itself.
 */
public class ServerMetricsCollector {
	private static final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

	public static void addChannel(Channel channel) {
		channels.add(channel);
	}

	public static int countChannel() {
		return channels.size();
	}
}
