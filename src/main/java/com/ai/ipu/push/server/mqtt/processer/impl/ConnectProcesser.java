/*
 * Handles CONNECT and accepts the connection. Any other open channel of the same client id is
 * closed first. The id is then bound to the new channel, both as an attribute and in
 * MappedEntityManager, and a cluster route is recorded when cluster mode is on.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;

public class ConnectProcesser implements IMqttProcesser {
	final static transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		String clientId = ((MqttConnectMessage) msg).payload().clientIdentifier();
		Channel channel = ctx.channel();
		// The older channel of the same client is closed, but keeps the mappings that are now the
		// newer channel's.
		Channel oldChannel = MappedEntityManager.getChannel(clientId);
		// Skipped when the same channel sends CONNECT again or when the old channel is already
		// closed.
		if (oldChannel != null && oldChannel != channel && oldChannel.isOpen()) {
			// The flag is set before close() so that it is in place by the time the old channel's
			// close is handled.
			MappedEntityManager.setReleaseFlag(oldChannel.id(), false);
			oldChannel.close();
		}
		NettyAttrUtil.setClientId(channel, clientId);
		MappedEntityManager.registerClientId(clientId, channel);
		try {
			// A Redis failure is only logged and does not refuse the connection.
			if (PushConfig.isCluster()) {
				ServerRouteManager.registerRouteServer(clientId, channel);
			}
		} catch (Exception e) {
			log.error("注册集群路由异常", e);
		}
		// The CONNACK reports session-present as false.
		return NettyMqttUtil.createMessage(MqttMessageType.CONNACK,
				new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_ACCEPTED, false), null);
	}
}
