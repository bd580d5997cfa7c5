/*
 * Turns a client PUBLISH into a PublishByTopicAction call on the calling thread, then chooses the
 * ack from the message's QoS.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.action.impl.PublishByTopicAction;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.util.CharsetUtil;

/**
 * A client's publish goes to the topic's subscribers; QoS 1 is answered with PUBACK, QoS 2 with
 * PUBREC, QoS 0 with nothing.
 */
public class PublishProcesser implements IMqttProcesser {
	private final PublishByTopicAction publishByTopicAction = new PublishByTopicAction();

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		IData params = new DataMap();
		params.put("topic", publishMessage.variableHeader().topicName());
		// The payload bytes are decoded as UTF-8 text, so a binary payload is not carried intact.
		params.put("msg", publishMessage.payload().toString(CharsetUtil.UTF_8));
		// This runs before the ack is built; if the action throws, no ack is returned.
		publishByTopicAction.doAction(params);

		int messageId = publishMessage.variableHeader().packetId();
		switch (publishMessage.fixedHeader().qosLevel()) {
		case AT_LEAST_ONCE:
			return AckProcesser.idAck(MqttMessageType.PUBACK, messageId);
		case EXACTLY_ONCE:
			// QoS 2 continues when the client answers with PUBREL, which AckProcesser completes
			// with PUBCOMP.
			return AckProcesser.idAck(MqttMessageType.PUBREC, messageId);
		default:
			return null;
		}
	}
}
