package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * The deployer's hook around one message type's processing, named by
 * define.processer.&lt;TYPE&gt; in push.properties.
 */
public interface IMqttDefineProcesser {
	/** Before processing; false stops the message here. */
	boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

	/** After processing, before the ack is written; false stops the message here. */
	boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

	/** After the ack is written. */
	void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);
}
