/*
 * Calls each admin action over HTTP against the running server and checks the status and the text
 * body. MQTT clients from the test base receive the pushed messages, which are checked through
 * next() and received.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

public class AdminActionsTest extends PushServerTestBase {

	/** "status body" of GET /pathAndQuery on the admin port. */
	static String get(String pathAndQuery) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + actionPort + "/" + pathAndQuery).openConnection();
		int status = conn.getResponseCode();
		assertEquals("text/plain; charset=UTF-8", conn.getContentType());
		// HttpURLConnection throws from getInputStream for statuses of 400 and up, so error bodies
		// are read from getErrorStream.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		// The \A delimiter makes the whole body one token; an empty body yields no token and is
		// returned as "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return status + " " + (scanner.hasNext() ? scanner.next() : "");
	}

	@Test
	public void channelStatus() throws Exception {
		connect("a1").subscribe("a1/t");
		String status = get("ChannelStatus");
		// channel_count is 1 even though the HTTP request holds its own connection open, because
		// only MQTT channels are counted.
		assertTrue(status, status.startsWith("200 {") && status.contains("channel_count=1") && status.contains("topic_entity_count=1"));
	}

	@Test
	public void disconnectAll() throws Exception {
		final MqttClient first = connect("a2a");
		final MqttClient second = connect("a2b");
		assertEquals("200 {msg=断开所有连接的任务成功}", get("DisconnectAll"));
		// The answer can arrive before the clients see the close, so the test waits instead of
		// asserting at once.
		await(() -> !first.isConnected() && !second.isConnected());
	}

	@Test
	public void disconnectById() throws Exception {
		final MqttClient client = connect("a3");
		MqttClient other = connect("a3other");
		assertEquals("200 {msg=断开任务成功[a3]}", get("DisconnectById?client_id=a3"));
		await(() -> !client.isConnected());
		assertTrue(other.isConnected());
	}

	@Test
	public void publishAll() throws Exception {
		connect("a4");
		get("PublishAll?msg=hi");
		// Only the message delivered to a4 is checked, not PublishAll's response.
		assertEquals("a4 all hi 0", next());
	}

	@Test
	public void publishById() throws Exception {
		connect("a5other");
		connect("a5");
		assertEquals("200 {msg=推送消息给指定人的任务成功}", get("PublishById?client_id=a5&msg=hello"));
		assertEquals("a5 a5 hello 0", next());
	}

	@Test
	public void publishByTopic() throws Exception {
		connect("a6").subscribe("a6/t", 1);
		connect("a6other");
		get("PublishByTopic?topic=a6/t&msg=news");
		assertEquals("a6 a6/t news 1", next());
	}

	@Test
	public void queryTopicById() throws Exception {
		connect("a7").subscribe(new String[] { "a7/a", "a7/b" });
		assertEquals("200 {topics=a7/a,a7/b}", get("QueryTopicById?client_id=a7"));
	}

	@Test
	public void subscribeById() throws Exception {
		connect("a8");
		// qos takes an MqttQoS constant name; the server makes the subscription without the client
		// sending SUBSCRIBE.
		assertEquals("200 {X_RESULT_INFO=a8订阅主题成功:a8/t}", get("SubscribeById?client_id=a8&topic=a8/t&qos=AT_LEAST_ONCE"));
		assertEquals("200 {topics=a8/t}", get("QueryTopicById?client_id=a8"));
		get("PublishByTopic?topic=a8/t&msg=m");
		assertEquals("a8 a8/t m 1", next());
	}

	@Test
	public void unsubscribeById() throws Exception {
		connect("a9").subscribe("a9/t");
		get("UnsubscribeById?client_id=a9&topic=a9/t");
		assertEquals("200 {topics=}", get("QueryTopicById?client_id=a9"));
		// With the subscription removed, PublishByTopic reports that no subscriber exists instead
		// of pushing, and nothing arrives within 300 ms.
		assertEquals("200 {msg=无推送主题}", get("PublishByTopic?topic=a9/t&msg=m"));
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void errorsAnswer404And500() throws Exception {
		assertEquals("404 unknown action: NoSuch", get("NoSuch"));
		// The action's exception message becomes the 500 body.
		assertEquals("500 参数异常：订阅主题为空!", get("SubscribeById?client_id=a8"));
	}
}
