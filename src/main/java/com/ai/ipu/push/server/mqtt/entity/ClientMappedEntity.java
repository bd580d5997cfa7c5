/*
 * Per-client record of subscribed topics, kept in subscription order, with the QoS asked for each;
 * MappedEntityManager builds it and drops it again.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientMappedEntity {
	private String clientId;
	// 订阅的主题
	private List<String> topics;
	// 主题级别
	private Map<String, MqttQoS> qosMap;

	public ClientMappedEntity(String clientId) {
		this.clientId = clientId;
		this.topics = new ArrayList<String>();
		this.qosMap = new HashMap<String, MqttQoS>();
	}

	/**
	 * A topic already listed is ignored, so its first QoS stays: subscribing "a" at AT_MOST_ONCE
	 * and then at AT_LEAST_ONCE keeps AT_MOST_ONCE.
	 */
	public void subscribe(String topic, MqttQoS qos) {
		if (!topics.contains(topic)) {
			topics.add(topic);
			qosMap.put(topic, qos);
		}
	}

	public void unsubscribe(String topic) {
		topics.remove(topic);
		qosMap.remove(topic);
	}

	public String getClientId() {
		return clientId;
	}

	public List<String> getTopics() {
		return topics;
	}

	public Map<String, MqttQoS> getQosMap() {
		return qosMap;
	}

}
