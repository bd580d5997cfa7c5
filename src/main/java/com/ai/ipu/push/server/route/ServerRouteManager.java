package com.ai.ipu.push.server.route;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import redis.clients.jedis.JedisPooled;

/**
 * Cluster routes in Redis: push:route:&lt;client id&gt; holds the address (ip:port) on which the
 * client reached this server. The connection is made on first use.
 */
public class ServerRouteManager {
	private static final String ROUTE_KEY = "push:route:";
	private static JedisPooled jedis;

	private static synchronized JedisPooled getJedis() {
		if (jedis == null) {
			jedis = new JedisPooled(PushConfig.getValue("redis.host"), PushConfig.getIntValue("redis.port"));
		}
		return jedis;
	}

	public static void registerRouteServer(String clientId, Channel channel) {
		InetSocketAddress address = (InetSocketAddress) channel.localAddress();
		getJedis().set(ROUTE_KEY + clientId, address.getAddress().getHostAddress() + ":" + address.getPort());
	}

	public static void unregisterRouteServer(String clientId) {
		getJedis().del(ROUTE_KEY + clientId);
	}
}
