/*
 * Exercises the MQTT side against the running server: connection counting, subscription mappings,
 * concurrent subscribing, publish delivery, read timeouts, reconnects, the define-processer hook
 * and the enable.log switch. State is read directly from ChannelStatusAction, QueryTopicByIdAction
 * and MappedEntityManager rather than over HTTP. Settings change through system properties, which
 * PushConfig reads at each call.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.action.impl.ChannelStatusAction;
import com.ai.ipu.push.server.action.impl.QueryTopicByIdAction;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

public class MqttJobsTest extends PushServerTestBase {

	private static Object channelCount() {
		// The count is returned as an Object and compared with boxed ints, so it matches only when
		// the action stores an Integer.
		return new ChannelStatusAction().doAction(new DataMap()).get("channel_count");
	}

	private static String topicsOf(String clientId) {
		IData params = new DataMap();
		params.put("client_id", clientId);
		// Topics come back comma-joined, for example "m2/a,m2/b", and empty when there are none.
		return new QueryTopicByIdAction().doAction(params).getString("topics");
	}

	@Test
	public void connectIsCounted() throws Exception {
		connect("m1");
		assertEquals(1, channelCount());
	}

	@Test
	public void subscribeAndUnsubscribe() throws Exception {
		MqttClient client = connect("m2");
		client.subscribe(new String[] { "m2/a", "m2/b" }, new int[] { 1, 2 });
		assertEquals("m2/a,m2/b", topicsOf("m2"));
		client.unsubscribe("m2/a");
		assertEquals("m2/b", topicsOf("m2"));
	}

	/** Four clients subscribe to the same new topics at the same moment, round after round. */
	@Test
	public void clientsSubscribingAtOnceAreAllKept() throws Exception {
		// The barrier resets after each trip, so all four threads start every round together.
		final CyclicBarrier start = new CyclicBarrier(4);
		List<Callable<Object>> subscribes = new ArrayList<Callable<Object>>();
		for (int c = 0; c < 4; c++) {
			final String clientId = "m3c" + c;
			subscribes.add(() -> {
				for (int round = 0; round < 1000; round++) {
					// An EmbeddedChannel needs no socket; each round gives each thread a new
					// channel and a client id such as m3c2/17.
					Channel channel = new EmbeddedChannel();
					NettyAttrUtil.setClientId(channel, clientId + "/" + round);
					start.await();
					for (int i = 0; i < 20; i++) {
						// All four threads add to the same 20 new topics at once, so creating a
						// topic's entry races; a lost update would leave fewer than four client
						// ids.
						MappedEntityManager.subscribe(channel, "m3/" + round + "/" + i, MqttQoS.AT_MOST_ONCE);
					}
				}
				return null;
			});
		}
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (Future<Object> subscribe : pool.invokeAll(subscribes)) {
			// get() rethrows any failure from a worker as ExecutionException, which fails the
			// test.
			subscribe.get();
		}
		pool.shutdown();
		try {
			for (int i = 0; i < 1000 * 20; i++) {
				// i maps back to its round and topic index; for example i = 45 gives "m3/2/5".
				String topic = "m3/" + i / 20 + "/" + i % 20;
				assertEquals(topic, 4, MappedEntityManager.getTopicMappedEntity(topic).getClientIds().size());
			}
		} finally {
			// these clients have no connection to release them, so their entries go here
			MappedEntityManager.getTopicClientMapped().keySet().removeIf(topic -> topic.startsWith("m3/"));
			MappedEntityManager.getClientTopicMapped().keySet().removeIf(clientId -> clientId.startsWith("m3c"));
		}
	}

	@Test
	public void publishReachesSubscribersAtTheirQos() throws Exception {
		connect("m4sub").subscribe(new String[] { "m4/0", "m4/1", "m4/2" }, new int[] { 0, 1, 2 });
		MqttClient publisher = connect("m4pub");
		for (int qos = 0; qos < 3; qos++) {
			// QoS 1 and 2 return only once the server has answered PUBACK, or PUBREC and PUBCOMP
			publisher.publish("m4/" + qos, ("hi" + qos).getBytes(), qos, false);
		}
		// The set sorts the lines, since the three deliveries may arrive in any order.
		TreeSet<String> messages = new TreeSet<String>(Arrays.asList(next(), next(), next()));
		assertEquals("[m4sub m4/0 hi0 0, m4sub m4/1 hi1 1, m4sub m4/2 hi2 2]", messages.toString());
	}

	@Test
	public void pingKeepsTheChannelOpen() throws Exception {
		// ReadTimeoutHandler closes a channel that reads nothing for 2 seconds, so the client must
		// send something, such as a PINGREQ answered by AckProcesser, within each period.
		System.setProperty("read.timeout", "2");
		MqttClient client = connect("m5", 1);
		// The sleep is twice the timeout, so an idle channel would have been closed by then.
		Thread.sleep(4000);
		assertTrue(client.isConnected());
	}

	@Test
	public void disconnectReleasesMappings() throws Exception {
		MqttClient client = connect("m6");
		client.subscribe("m6/a");
		client.disconnect();
		await(() -> channelCount().equals(0) && topicsOf("m6").isEmpty());
	}

	@Test
	public void reconnectReplacesTheOldChannel() throws Exception {
		final MqttClient old = connect("m7");
		old.subscribe("m7/a", 1);
		connect("m7");
		// Reusing the client id closes the older channel, and the count returns to 1 once that
		// channel is gone.
		await(() -> !old.isConnected() && channelCount().equals(1));
		// The subscription survives because ConnectProcesser keeps the mappings for the new
		// channel.
		assertEquals("m7/a", topicsOf("m7"));
		connect("m7pub").publish("m7/a", "again".getBytes(), 0, false);
		assertEquals("m7 m7/a again 1", next());
	}

	@Test
	public void idleChannelIsClosed() throws Exception {
		System.setProperty("read.timeout", "1");
		final MqttClient client = connect("m8", 0);
		await(() -> !client.isConnected());
	}

	/** Vetoes publishes to h1/blocked and records every call. */
	public static class BlockingProcesser implements IMqttDefineProcesser {
		/**
		 * The hooks run on Netty threads while the test reads this list, hence the copy-on-write
		 * list. The class is public and static with an implicit no-arg constructor, so
		 * Class.forName(...).newInstance() can build it.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Override
		public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
			String topic = ((MqttPublishMessage) msg).variableHeader().topicName();
			calls.add("start " + topic);
			// Returning false for h1/blocked stops that message before processing, so no later
			// hook runs for it.
			return !topic.equals("h1/blocked");
		}

		@Override
		public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
			calls.add("processer");
			return true;
		}

		@Override
		public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
			calls.add("end");
		}
	}

	@Test
	public void defineProcesserWrapsAndCanStopProcessing() throws Exception {
		// getName gives the binary name, with $ for the nested class, which Class.forName accepts;
		// the manager picks it up on the next PUBLISH.
		System.setProperty("define.processer.PUBLISH", BlockingProcesser.class.getName());
		connect("h1sub").subscribe(new String[] { "h1/blocked", "h1/open" }, new int[] { 0, 0 });
		MqttClient publisher = connect("h1pub");
		publisher.publish("h1/blocked", "no".getBytes(), 0, false);
		publisher.publish("h1/open", "yes".getBytes(), 0, false);
		assertEquals("h1sub h1/open yes 0", next());
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
		// Both QoS 0 publishes come from one client in order, so the blocked message's start
		// precedes the open message's three calls.
		assertEquals("[start h1/blocked, start h1/open, processer, end]", BlockingProcesser.calls.toString());
	}

	@Test
	public void logLinesFollowEnableLog() throws Exception {
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Captures System.err, where the test expects the log lines; autoflush keeps the buffer
		// current for the waits.
		System.setErr(new PrintStream(err, true));
		try {
			System.setProperty("enable.log", "true");
			connect("h3on").disconnect();
			await(() -> err.toString().contains("[DISCONNECT][ClientId]:h3on"));
			System.setProperty("enable.log", "false");
			connect("h3off").disconnect();
			// The unconditional disconnect record shows that h3off's close has been handled, which
			// makes the absence checks below meaningful.
			await(() -> err.toString().contains("disconnect record [ClientId]:h3off"));
		} finally {
			System.setErr(stderr);
		}
		String log = err.toString();
		assertTrue(log.contains("disconnect record [ClientId]:h3on"));
		assertTrue(log.contains("[channelRead][ClientId]:h3on"));
		// Lines tagged channelRead are expected only for h3on, the client connected while
		// enable.log was on.
		assertFalse(log.contains("[channelRead][ClientId]:h3off"));
		assertFalse(log.contains("[DISCONNECT][ClientId]:h3off"));
	}
}
