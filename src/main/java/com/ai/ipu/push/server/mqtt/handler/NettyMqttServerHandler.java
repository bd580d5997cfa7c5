/*
 * Dispatches each decoded MQTT message by type through a fixed sequence: an optional define
 * processor's doStart, the type's processor, doProcesser, writing the returned reply, then doEnd.
 * A false from either define hook, or a type with no processor, ends handling of that message. On
 * disconnect it logs, then releases the client's subscriptions through MappedEntityManager, or
 * only resets the channel's release flag when it is false. Exceptions close the channel, and a
 * read timeout first gets a PINGRESP.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Sharable, so one instance serves every channel; per-client state is kept in MappedEntityManager
 * rather than in fields.
 */
@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {
	final static transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		LogUtil.debug(log, "连接：" + "[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		LogUtil.debug(log, ctx.channel(), PushConstant.LogCode.disconnCode, "连接断开");
		LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:" + ctx.channel().isRegistered() + ";open:"
				+ ctx.channel().isOpen() + ";writable:" + ctx.channel().isWritable());
		super.channelInactive(ctx);
		IDisconnect disconnect = DisconnectManager.getDisconnect();
		disconnect.sendLog(ctx.channel());
		LogUtil.logDisconnect(log, ctx.channel());
		// 释放标记为false时只重置标记，不清理映射
		if (MappedEntityManager.isReleaseFlag(ctx.channel().id())) {
			MappedEntityManager.releaseClient(ctx.channel());
		} else {
			MappedEntityManager.setReleaseFlag(ctx.channel().id(), true);
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
		// The cast relies on an MQTT decoder earlier in the pipeline. Any other object throws
		// ClassCastException, which Netty routes to exceptionCaught, and that closes the channel.
		MqttMessage msg = (MqttMessage) message;
		if (msg == null || msg.fixedHeader() == null) {
			log.debug("receive " + (msg == null ? "msg is null" : "msg.fixedHeader is null"));
			return;
		}
		// 获取预处理器
		IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
		// doStart can veto the message before the main processor runs; a false return skips every
		// step below.
		if (defineProcesser != null) {
			boolean isContinue = defineProcesser.doStart(ctx, msg);
			if (!isContinue) {
				log.debug("return by" + msg.fixedHeader().messageType() + "::doStart");
				return;
			}
		}
		IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
		if (processer == null) {// 不支持的指令
			log.debug("return by " + msg.fixedHeader().messageType() + "::unknown messageType");
			return;
		}
		// The processor's return value is the reply to send. When it is null, nothing is written,
		// but doProcesser and doEnd still receive it.
		MqttMessage ackMessage = processer.process(ctx, msg);
		if (PushConfig.getEnableLog()) {
			log.debug("[channelRead]" + "[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
		}
		// 事后处理器
		if (defineProcesser != null) {
			log.debug("enter doProcesser");
			boolean isContinue = defineProcesser.doProcesser(ctx, msg, ackMessage);
			if (!isContinue) {
				log.debug("return by " + msg.fixedHeader().messageType() + "::defineProcesser return");
				return;
			}

		}
		// A DISCONNECT reply closes the channel once written; any other reply leaves the channel
		// open unless the write fails. A channel that is not writable (outbound buffer above its
		// high-water mark) is closed at once instead of queuing more.
		if (ackMessage != null && ctx.channel().isOpen()) {
			if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
				if (ctx.channel().isWritable()) {
					log.debug("disconnect by :" + ackMessage);
					ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
				} else {
					log.debug("channel isn't writable.closed. [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
					ctx.close();
				}
			} else {
				if (ctx.channel().isWritable()) {
					log.debug("send ackMessage by :" + ackMessage);
					ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
				} else {
					log.debug("channel isn't writable.closed [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
					ctx.close();
				}
			}
		}

		if (defineProcesser != null) {
			log.debug("enter doEnd by " + msg.fixedHeader().messageType());
			defineProcesser.doEnd(ctx, msg, ackMessage);
		}
		// 消息释放
		if (msg instanceof MqttPublishMessage) {
			release((MqttPublishMessage) msg);
		}
	}

	private void release(MqttPublishMessage msg) {
		boolean released = false;
		while (!released) {
			released = msg.release();
		}
	}

	/**
	 * 
	 * @Description: 出现异常时关闭channel，读超时时先尝试发送PINGRESP
	 * @param ctx
	 * @param cause
	 * @throws Exception
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try {
			// A read timeout gets a PINGRESP, flushed before the channel is closed just below.
			if (cause instanceof ReadTimeoutException) {
				log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
				// A ping reply with QoS AT_MOST_ONCE, no dup or retain flag, and remaining length
				// 0, so there is no variable header or payload.
				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
				MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
				ctx.writeAndFlush(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		cause.printStackTrace();
		ctx.close();
	}
}
