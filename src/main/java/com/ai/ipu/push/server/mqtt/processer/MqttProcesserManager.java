/*
 * Maps each MQTT message type to its processer, a table filled once at class load. It also finds
 * an optional deployer hook: the hook's class name is read from configuration on each call, and
 * its instance is cached by that name.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.impl.AckProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.ConnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.PublishProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.SubscribeProcesser;
import com.ai.ipu.push.server.mqtt.processer.impl.UnsubscribeProcesser;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttProcesserManager {
	/**
	 * Types without an entry, such as PUBACK or PUBCOMP, give null from getProcesser.
	 */
	private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(MqttMessageType.class);
	// define processers by class name, made on first use
	private static final ConcurrentMap<String, IMqttDefineProcesser> defineProcessers = new ConcurrentHashMap<String, IMqttDefineProcesser>();

	static {
		// One instance serves four types and switches on the message type.
		IMqttProcesser ackProcesser = new AckProcesser();
		processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
		processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
		processers.put(MqttMessageType.PUBREC, ackProcesser);
		processers.put(MqttMessageType.PUBREL, ackProcesser);
		processers.put(MqttMessageType.PINGREQ, ackProcesser);
		processers.put(MqttMessageType.DISCONNECT, ackProcesser);
	}

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}

	/**
	 * The processer named by define.processer.&lt;TYPE&gt;, or null when none is configured.
	 */
	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) throws Exception {
		// Read on every call, so a system property set at runtime applies to the next message.
		String className = PushConfig.getValue("define.processer." + type.name());
		if (className == null || className.isEmpty()) {
			return null;
		}
		IMqttDefineProcesser defineProcesser = defineProcessers.get(className);
		if (defineProcesser == null) {
			// The class needs a public no-arg constructor; a missing class, a failed construction
			// or a wrong type is thrown to the caller.
			defineProcesser = (IMqttDefineProcesser) Class.forName(className).newInstance();
			// Two threads can both build an instance; putIfAbsent keeps the first, and the other
			// thread adopts it, so all callers share one instance per class name.
			IMqttDefineProcesser old = defineProcessers.putIfAbsent(className, defineProcesser);
			if (old != null) {
				defineProcesser = old;
			}
		}
		return defineProcesser;
	}
}
