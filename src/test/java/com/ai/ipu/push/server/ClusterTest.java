/*
 * Checks that, with cluster mode on, a connected client's Redis route names this server's MQTT
 * port, and that the route is gone after the client disconnects.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Needs Redis on localhost:6379, as .ci/run starts it. */
public class ClusterTest extends PushServerTestBase {

	@Test
	public void routeIsKeptWhileTheClientIsConnected() throws Exception {
		System.setProperty("cluster", "true");
		try (final Jedis redis = new Jedis("localhost", 6379)) {
			MqttClient client = connect("c1");
			String route = redis.get("push:route:c1");
			// The route holds the channel's local address, so its port is the MQTT listener's
			// port.
			assertTrue(route, route.endsWith(":" + mqttPort));
			client.disconnect();
			await(() -> redis.get("push:route:c1") == null);
		}
	}
}
