/*
 * Starts two Netty TCP servers sharing one single-thread boss group and one worker group: MQTT on
 * mqtt.port and the HTTP admin actions on action.port. MQTT connections get a read timeout, the
 * MQTT codec and one shared NettyMqttServerHandler. HTTP connections get a codec, a 64 KiB
 * aggregator and their own ActionHttpHandler. The MQTT port is bound first, and each bind blocks
 * until done, so a bind failure throws out of start.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.ActionHttpHandler;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

/**
 * Starts the MQTT listener on mqtt.port and the admin actions over HTTP on action.port.
 */
public class PushServer {
	private static final ILogger log = IpuLoggerFactory.createLogger(PushServer.class);

	public static void main(String[] args) throws Exception {
		start();
	}

	/** Binds the listeners and returns; they run on Netty's threads. */
	public static void start() throws InterruptedException {
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		// One instance serves every MQTT pipeline, which Netty accepts only for a handler marked
		// sharable.
		final NettyMqttServerHandler mqttHandler = new NettyMqttServerHandler();
		int mqttPort = PushConfig.getIntValue("mqtt.port");
		new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// The channel is counted before its pipeline is built; admin HTTP channels
						// are not added here.
						ServerMetricsCollector.addChannel(ch);
						// read.timeout, in seconds, is read for each new connection, so a changed
						// system property affects only later connections; a missing value makes
						// parseInt throw.
						ch.pipeline().addLast(new ReadTimeoutHandler(PushConfig.getIntValue("read.timeout")), new MqttDecoder(),
								MqttEncoder.INSTANCE, mqttHandler);
					}
				}).bind(mqttPort).sync();
		int actionPort = PushConfig.getIntValue("action.port");
		new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new ActionHttpHandler());
					}
				}).bind(actionPort).sync();
		log.info("MQTT listener on port " + mqttPort + ", admin actions on port " + actionPort);
	}
}
