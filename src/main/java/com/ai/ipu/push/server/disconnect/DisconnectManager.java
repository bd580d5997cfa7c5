/*
 * Provides one shared IDisconnect that writes an info line with the channel's client id and remote
 * address.
 */
package com.ai.ipu.push.server.disconnect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;

public class DisconnectManager {
	private static final ILogger log = IpuLoggerFactory.createLogger(DisconnectManager.class);
	/** Writes a disconnect record to the log. */
	private static final IDisconnect disconnect = new IDisconnect() {
		@Override
		public void sendLog(Channel channel) {
			// A channel closed before any CONNECT has no client id attribute, so "null" is logged.
			log.info("disconnect record [ClientId]:" + NettyAttrUtil.takeClientId(channel) + ",remote:" + channel.remoteAddress());
		}
	};

	public static IDisconnect getDisconnect() {
		return disconnect;
	}
}
