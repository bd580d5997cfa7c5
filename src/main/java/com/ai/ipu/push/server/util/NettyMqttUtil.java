/*
 * Builds outgoing MQTT messages and writes publishes to a channel.
 */
package com.ai.ipu.push.server.util;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.CharsetUtil;

public class NettyMqttUtil {

	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content, MqttQoS qos) {
		// The message is neither a duplicate nor retained; the remaining length of 0 is filled in
		// by the encoder, which computes the real length.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, false, qos, false, 0);
		return new MqttPublishMessage(header, new MqttPublishVariableHeader(topic, messageId),
				Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
	}

	public static void publishMessage(Channel channel, MqttPublishMessage message) {
		if (channel == null || !channel.isActive()) {
			// Releasing here frees the copied content buffer, since no write will take ownership
			// of it.
			message.release();
			throw new IllegalStateException("channel is null or closed: " + channel);
		}
		// Once written, Netty releases the message after encoding it.
		channel.writeAndFlush(message);
	}

	/**
	 * A message the server sends back; PUBREL is the one that carries QoS 1 in its fixed header.
	 */
	public static MqttMessage createMessage(MqttMessageType type, Object variableHeader, Object payload) {
		// MQTT requires PUBREL's fixed-header flags to be 0010, which is QoS 1; every other
		// message built here uses QoS 0.
		MqttQoS qos = type == MqttMessageType.PUBREL ? MqttQoS.AT_LEAST_ONCE : MqttQoS.AT_MOST_ONCE;
		return MqttMessageFactory.newMessage(new MqttFixedHeader(type, false, qos, false, 0), variableHeader, payload);
	}
}
