/*
 * Handles SUBSCRIBE by recording each requested topic for the channel in MappedEntityManager, then
 * answers SUBACK with the request's message id.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes each topic at its requested QoS and grants that QoS.
 */
public class SubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) msg;
		// Codes are added in request order, since SUBACK must list them in the order of the
		// subscriptions; for example m2/a at 1 and m2/b at 2 give [1, 2].
		List<Integer> grantedQos = new ArrayList<Integer>();
		for (MqttTopicSubscription subscription : subscribeMessage.payload().topicSubscriptions()) {
			MappedEntityManager.subscribe(ctx.channel(), subscription.topicName(), subscription.qualityOfService());
			// The requested QoS is granted unchanged, so no subscription is refused or downgraded.
			grantedQos.add(subscription.qualityOfService().value());
		}
		return NettyMqttUtil.createMessage(MqttMessageType.SUBACK,
				MqttMessageIdVariableHeader.from(subscribeMessage.variableHeader().messageId()), new MqttSubAckPayload(grantedQos));
	}
}
