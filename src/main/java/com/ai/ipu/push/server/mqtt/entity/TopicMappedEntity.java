/*
 * Per-topic set of subscribed client ids, with the QoS of each. Mutations and the id snapshot
 * synchronize on the instance, so concurrent subscribes to one topic cannot corrupt the two
 * collections.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashMap;
import java.util.HashSet;

public class TopicMappedEntity {
	private String topic;// 订阅主题
	private HashSet<String> clientIds;
	private HashMap<String, MqttQoS> qosMap;

	public TopicMappedEntity(String topic) {
		this.topic = topic;
		clientIds = new HashSet<String>();
		qosMap = new HashMap<String, MqttQoS>();
	}

	public String getTopic() {
		return topic;
	}

	public void subscribe(String clientId, MqttQoS qos) {
		synchronized (this) {
			clientIds.add(clientId);
			qosMap.put(clientId, qos);
		}
	}

	public void unsubscribe(String clientId) {
		synchronized (this) {
			clientIds.remove(clientId);
			qosMap.remove(clientId);
		}
	}

	/** A copy, so a caller can iterate it while other clients subscribe or unsubscribe. */
	public HashSet<String> getClientIds() {
		synchronized (this) {
			return new HashSet<String>(clientIds);
		}
	}

	/**
	 * Returns the live map, not a copy, and reads it without the instance lock.
	 * MappedEntityManager checks whether it is empty to decide when to drop the topic.
	 */
	public HashMap<String, MqttQoS> getQosMap() {
		return qosMap;
	}
}
