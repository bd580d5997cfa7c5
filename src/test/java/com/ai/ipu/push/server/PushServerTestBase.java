/*
 * Starts one push server per test JVM on ports found at run time and handed over as system
 * properties, and gives tests Paho clients that add each received message to one queue. Tests
 * connect clients, then read messages with next or wait on conditions with await, each bounded to
 * 5 seconds. After each test the clients are closed and the properties tests may set are cleared,
 * then it waits until the server counts no open channels, so the next test starts clean.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.metrics.ServerMetricsCollector;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * One server a test run, on free ports; Paho clients whose received messages are kept as
 * "clientId topic payload qos".
 */
public abstract class PushServerTestBase {
	protected static int mqttPort;
	protected static int actionPort;
	protected final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final List<MqttClient> clients = new ArrayList<MqttClient>();

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// mqttPort stays 0 until the first start, so later test classes in the same JVM reuse the
		// running server instead of starting another.
		if (mqttPort == 0) {
			actionPort = freePort();
			System.setProperty("action.port", String.valueOf(actionPort));
			System.setProperty("mqtt.port", String.valueOf(freePort()));
			PushServer.start();
			mqttPort = Integer.getInteger("mqtt.port");
		}
	}

	/**
	 * Binding port 0 makes the OS pick an unused port, which is then released so the server can
	 * bind it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@After
	public void closeClients() throws Exception {
		for (MqttClient client : clients) {
			if (client.isConnected()) {
				client.disconnect();
			}
			client.close();
		}
		// Individual tests may set these properties; clearing them keeps one test's settings from
		// reaching the next.
		for (String key : new String[] { "read.timeout", "enable.log", "cluster", "define.processer.PUBLISH" }) {
			System.clearProperty(key);
		}
		await(() -> ServerMetricsCollector.countChannel() == 0);
	}

	protected MqttClient connect(String clientId) throws MqttException {
		return connect(clientId, 60);
	}

	protected MqttClient connect(final String clientId, int keepAlive) throws MqttException {
		MqttClient client = new MqttClient("tcp://localhost:" + mqttPort, clientId, new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage message) {
				// Paho's MqttMessage prints its payload as text, so client c1 getting "hi" on
				// topic a/b at QoS 1 records "c1 a/b hi 1".
				received.add(clientId + " " + topic + " " + message + " " + message.getQos());
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			@Override
			public void connectionLost(Throwable cause) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setKeepAliveInterval(keepAlive);
		client.setTimeToWait(5000);
		client.connect(options);
		clients.add(client);
		return client;
	}

	/** The next message received, waiting up to 5 seconds. */
	protected String next() throws InterruptedException {
		// Gives null when nothing arrives in time, so an assertion on it fails rather than
		// hanging.
		return received.poll(5, TimeUnit.SECONDS);
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a condition still false after 5 seconds fails the
		// test.
		assertTrue(condition.getAsBoolean());
	}
}
