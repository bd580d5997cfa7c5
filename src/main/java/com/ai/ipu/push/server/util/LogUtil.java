/*
 * Gates debug output on enable.log, which is read at every call, and formats channel lines with a
 * code and the client id.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

/**
 * Debug lines written only when enable.log is on.
 */
public class LogUtil {

	public static void debug(ILogger log, String msg) {
		if (PushConfig.getEnableLog()) {
			log.debug(msg);
		}
	}

	public static void debug(ILogger log, Channel channel, String code, String msg) {
		// For code DISCONNECT and client h3on this gives
		// "[DISCONNECT][ClientId]:h3on,channel:...,channel closed"; the text is built even when
		// logging is off.
		debug(log, "[" + code + "][ClientId]:" + NettyAttrUtil.takeClientId(channel) + ",channel:" + channel + "," + msg);
	}

	public static void logDisconnect(ILogger log, Channel channel) {
		debug(log, channel, PushConstant.LogCode.disconnCode, "channel closed");
	}
}
