/*
 * Answers the flow-control and session messages that need no stored state, each with a new message
 * built through NettyMqttUtil; idAck builds the packet-id acks that other processers return.
 */
package com.ai.ipu.push.server.mqtt.processer.impl;

import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * The plain acks: PUBREC gets PUBREL, PUBREL gets PUBCOMP, PINGREQ gets PINGRESP, and DISCONNECT
 * gets a DISCONNECT, after which the handler closes the channel.
 */
public class AckProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		switch (msg.fixedHeader().messageType()) {
		case PUBREC:
			// The PUBREC's variable header, which holds its packet id, is reused so that the
			// PUBREL echoes that id; PUBCOMP reuses it the same way.
			return NettyMqttUtil.createMessage(MqttMessageType.PUBREL, msg.variableHeader(), null);
		case PUBREL:
			return NettyMqttUtil.createMessage(MqttMessageType.PUBCOMP, msg.variableHeader(), null);
		case PINGREQ:
			return NettyMqttUtil.createMessage(MqttMessageType.PINGRESP, null, null);
		case DISCONNECT:
			return NettyMqttUtil.createMessage(MqttMessageType.DISCONNECT, null, null);
		default:
			// Any other type gets no ack; the manager routes only these four types here.
			return null;
		}
	}

	static MqttMessage idAck(MqttMessageType type, int messageId) {
		return NettyMqttUtil.createMessage(type, MqttMessageIdVariableHeader.from(messageId), null);
	}
}
