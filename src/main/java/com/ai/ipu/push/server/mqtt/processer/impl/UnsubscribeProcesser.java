/*
 * Handles UNSUBSCRIBE by removing each listed topic from the channel's subscriptions, then answers
 * UNSUBACK carrying the request's message id.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
		for (String topic : unsubscribeMessage.payload().topics()) {
			MappedEntityManager.unsubscribe(ctx.channel(), topic);
		}
		// The ack is built through AckProcesser.idAck, the same helper used for PUBACK and PUBREC.
		return AckProcesser.idAck(MqttMessageType.UNSUBACK, unsubscribeMessage.variableHeader().messageId());
	}
}
