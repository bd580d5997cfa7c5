package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * Called for every closed channel.
 */
public interface IDisconnect {
	void sendLog(Channel channel);
}
