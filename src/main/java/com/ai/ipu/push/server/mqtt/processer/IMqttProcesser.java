package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Processes one MQTT message type.
 */
public interface IMqttProcesser {
	/**
	 * @return the ack to write back, or null for none
	 */
	MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg);
}
