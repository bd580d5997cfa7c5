/*
 * Holds the server's in-memory subscription state in static concurrent maps: client id to channel,
 * client id to its topics, topic to its subscribers, and a release flag per channel. subscribe and
 * unsubscribe update the two topic maps together under the class lock and remove entries whose
 * sets empty out. releaseClient runs on disconnect. It drops the cluster route when clustering is
 * on, then unregisters the client, which unsubscribes every topic the client held.
 */
package com.ai.ipu.push.server.mqtt.entity;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MappedEntityManager {
	/**
	 * 存储客户端标识和netty通道的映射
	 */
	private static final ConcurrentMap<String, Channel> clientChannelMapped = new ConcurrentHashMap<String, Channel>();
	/**
	 * 存储客户端标识和主题的映射(每个client订阅的主题)
	 */
	private static final ConcurrentMap<String, ClientMappedEntity> clientTopicMapped = new ConcurrentHashMap<String, ClientMappedEntity>();
	/**
	 * 存储主题和客户端标识的映射（订阅主题的客户端）
	 */
	private static final ConcurrentMap<String, TopicMappedEntity> topicClientMapped = new ConcurrentHashMap<String, TopicMappedEntity>();
	/**
	 * 存储 判断是否已经清理
	 */
	private static final ConcurrentMap<ChannelId, Boolean> releaseFlagMap = new ConcurrentHashMap<ChannelId, Boolean>();

	/**
	 * 客户端连接通道映射注册
	 * 
	 */
	public static void registerClientId(String clientId, Channel channel) {
		if (channel == null || clientId == null) {
			return;
		}
		clientChannelMapped.put(clientId, channel);
	}

	/**
	 * 注销已失效的客户端标识和连接通道映射
	 * 
	 * @param clientId
	 */
	public static void unregisterClientId(String clientId) {
		if (clientId == null) {
			return;
		}
		// Both entries are removed before the loop, so each unsubscribe call finds no client
		// record and only trims the topic side. As a result, the list being iterated is never
		// changed during the loop. Topic cleanup runs only when both a channel and a topic record
		// were registered.
		Channel channel = clientChannelMapped.remove(clientId);
		ClientMappedEntity clientMappedEntity = clientTopicMapped.remove(clientId);
		if (channel == null || clientMappedEntity == null) {
			return;
		}
		// 将该客户所订阅的主题全部都进行注销操作
		List<String> topics = clientMappedEntity.getTopics();
		for (String topic : topics) {
			unsubscribe(channel, topic);
		}
	}

	/**
	 * 订阅主题
	 * 
	 * @param channel
	 * @param topic
	 */
	public static synchronized void subscribe(Channel channel, String topic, MqttQoS qos) {
		if (channel == null || topic == null) {
			return;
		}
		// The client id is read from the channel's attribute, not passed in. If it is null, the
		// ConcurrentHashMap lookup throws NullPointerException, because that map rejects null
		// keys.
		String clientId = NettyAttrUtil.takeClientId(channel);
		ClientMappedEntity clientMappedEntity = clientTopicMapped.get(clientId);
		if (clientMappedEntity == null) {
			clientMappedEntity = new ClientMappedEntity(clientId);
			clientTopicMapped.put(clientId, clientMappedEntity);
		}
		clientMappedEntity.subscribe(topic, qos);
		// 更新主题-客户端标识映射
		TopicMappedEntity topicMappedEntity = topicClientMapped.get(topic);
		if (topicMappedEntity == null) {
			topicMappedEntity = new TopicMappedEntity(topic);
			topicClientMapped.put(topic, topicMappedEntity);
		}
		// The topic side overwrites the QoS on a repeat subscription, while ClientMappedEntity
		// keeps the first QoS, so the two maps can hold different levels for one pair.
		topicMappedEntity.subscribe(clientId, qos);
	}

	/**
	 * 取消订阅主题（取消订阅成功也将移除其与主题-客户端标识映射[本次订阅要取消的主题] 和客户端标识-主题映射）
	 * 
	 * @param channel
	 * @param topic
	 */
	public static synchronized void unsubscribe(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		// 更新客户端标识-主题映射
		ClientMappedEntity clientMappedEntity = clientTopicMapped.get(clientId);
		if (clientMappedEntity != null) {
			clientMappedEntity.unsubscribe(topic);
			if (clientMappedEntity.getTopics().isEmpty()) {// 如果客户端没有订阅的话，则将该客户端记录清除
				clientTopicMapped.remove(clientId);
			}
		}
		// 更新主题-客户端标识映射
		TopicMappedEntity topicMappedEntity = topicClientMapped.get(topic);

		if (topicMappedEntity != null) {
			topicMappedEntity.unsubscribe(clientId);
			// Emptiness is read from the QoS map, which TopicMappedEntity changes together with
			// its client set.
			if (topicMappedEntity.getQosMap().isEmpty()) {// 如果主题没有订阅的话，则将该主题记录清除
				topicClientMapped.remove(topic);
			}
		}
	}

	/**
	 * 获取客户端通道
	 * 
	 * @param clientId
	 * @return
	 */
	public static Channel getChannel(String clientId) {
		return clientChannelMapped.get(clientId);
	}

	/**
	 * 根据指定的主题获取订阅其的客户端列表
	 * 
	 * @param topic
	 * @return
	 */
	public static TopicMappedEntity getTopicMappedEntity(String topic) {
		return topicClientMapped.get(topic);
	}

	public static ConcurrentMap<String, Channel> getClientChannelMapped() {
		return clientChannelMapped;
	}

	public static ConcurrentMap<String, TopicMappedEntity> getTopicClientMapped() {
		return topicClientMapped;
	}

	public static ConcurrentMap<String, ClientMappedEntity> getClientTopicMapped() {
		return clientTopicMapped;
	}

	public static boolean isReleaseFlag(ChannelId channelId) {
		// A channel with no stored flag counts as releasable, so cleanup is the default; only a
		// flag set to false skips a release.
		return releaseFlagMap.get(channelId) == null ? true : releaseFlagMap.get(channelId);
	}

	public static void setReleaseFlag(ChannelId channelId, boolean flag) {
		releaseFlagMap.put(channelId, flag);
	}

	public static void releaseClient(Channel channel) {
		String clientId = NettyAttrUtil.takeClientId(channel);
		// Nothing is cleaned up for a channel that carries no client id.
		if (clientId == null || "".equals(clientId)) {
			return;
		}
		// A failure while removing the cluster route is printed and swallowed, so the local
		// mappings are still released below.
		try {
			if (PushConfig.isCluster()) {
				ServerRouteManager.unregisterRouteServer(clientId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterClientId(clientId);
	}
}
