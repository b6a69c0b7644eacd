/*
 * Sends messages through RabbitMQ and through a Kafka broker started in-process, and checks that
 * the MessageRece handlers registered with the receivers get them. RecordingApp is installed as
 * AppFilter.app before the tests, so when a handler throws, the receiver's saveMQException call
 * adds an entry to the shared failures list, which failed() scans. Queue and topic names include
 * System.nanoTime so runs do not collide. await and the sleep loops poll because delivery happens
 * on receiver threads.
 */
package com.base.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.base.TestSupport;
import com.base.mq.kafka.KafkaReceiver;
import com.base.mq.rabbit.RabbitSender;
import com.base.mq.rabbit.RabbitUtils;
import com.base.utils.ParaMap;
import com.base.web.AppInit;
import com.base.web.filter.AppFilter;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sending and receiving through a real RabbitMQ server and a Kafka broker started here. */
public class MessagingTest {

	/**
	 * Each entry has the form queue|message|error. Receiver threads add to the list while the test
	 * thread reads it.
	 */
	static final List<String> failures = new CopyOnWriteArrayList<String>();

	/** The host application: records what the receivers could not handle. */
	public static class RecordingApp implements AppInit {
		public void init() {
		}

		public void saveMQException(long time, String queue, String message, String error) {
			failures.add(queue + "|" + message + "|" + error);
		}
	}

	/**
	 * Records each message it receives, or, when fail is set, throws so the failure path runs.
	 * received is appended to from receiver threads.
	 */
	static class Handler extends MessageRece {
		final String queue;
		final boolean fail;
		final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

		Handler(String queue, boolean fail) {
			this.queue = queue;
			this.fail = fail;
		}

		public String appName() {
			return "test";
		}

		public String queue() {
			return queue;
		}

		public void doAction(JSONObject jsonObj) throws Exception {
			if (fail) {
				throw new IllegalStateException("handler failed");
			}
			received.add(jsonObj);
		}
	}

	@BeforeClass
	public static void app() {
		AppFilter.app = new RecordingApp();
	}

	/**
	 * Polls every 50 ms for up to 600 rounds, about 30 seconds, then asserts the exact size.
	 */
	static void await(List<?> list, int size) throws Exception {
		for (int i = 0; i < 600 && list.size() < size; i++) {
			Thread.sleep(50);
		}
		assertEquals(String.valueOf(list), size, list.size());
	}

	/**
	 * True once an entry for this queue ends with the handler's exception message.
	 */
	static boolean failed(String queue) {
		for (String failure : failures) {
			if (failure.startsWith(queue + "|") && failure.endsWith("|handler failed")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void rabbitMessagesReachTheirHandlersThroughMQReceUtils() throws Exception {
		String queue = "rq" + System.nanoTime();
		Handler handler = new Handler(queue, false);
		Handler failing = new Handler(queue + "f", true);
		// Both handlers are registered before start. The loop then waits until the failing
		// handler's queue exists on the broker, so messages are not sent before the queues are
		// declared. When the passive declare fails, the broker closes that channel, so the loop
		// decreases the connection's channel count.
		MQReceUtils.addRece(handler);
		MQReceUtils.addRece(failing);
		MQReceUtils.start();
		for (int i = 0; i < 100; i++) {
			Channel channel = RabbitUtils.getChannel();
			try {
				channel.queueDeclarePassive(failing.queue());
				RabbitUtils.close(channel);
				break;
			} catch (Exception notYet) {
				RabbitUtils.decrease(channel.getConnection());
				Thread.sleep(50);
			}
		}
		// The four send overloads, with and without exchange and arguments, deliver n = 1 to 4 to
		// the same handler, so the values sum to 10. n = 5 goes to the failing handler.
		MQSendUtils.send(queue, TestSupport.para("n", 1));
		MQSendUtils.send(handler.exchange(), queue, TestSupport.para("n", 2));
		MQSendUtils.send(queue, TestSupport.para("n", 3), new HashMap<String, Object>());
		MQSendUtils.send(handler.exchange(), queue, TestSupport.para("n", 4), new HashMap<String, Object>());
		MQSendUtils.send(failing.queue(), TestSupport.para("n", 5));
		await(handler.received, 4);
		int sum = 0;
		for (JSONObject json : handler.received) {
			sum += json.getIntValue("n");
		}
		assertEquals(10, sum);
		for (int i = 0; i < 100 && !failed(failing.queue()); i++) {
			Thread.sleep(50);
		}
		assertTrue(String.valueOf(failures), failed(failing.queue()));

		// RabbitUtils.size counts the open channels on a connection, and close gives one back.
		Channel channel = RabbitUtils.getChannel();
		Connection connection = channel.getConnection();
		int open = RabbitUtils.size(connection);
		RabbitUtils.close(channel);
		assertEquals(open - 1, RabbitUtils.size(connection));
		try {
			// A ParaMap whose text is empty is refused with a non-empty message, and the channel
			// it took is closed.
			new RabbitSender().send(queue, new ParaMap() {
				private static final long serialVersionUID = 1L;

				@Override
				public String toString() {
					return "";
				}
			});
			fail("empty content is refused");
		} catch (Exception expected) {
			assertFalse(expected.getMessage().isEmpty());
		}
		assertEquals("a refused send closes its channel", open - 1, RabbitUtils.size(connection));
		// Declaring the existing queue again with an x-max-length argument fails on the broker,
		// which closes the channel, and the count still returns to open - 1.
		HashMap<String, Object> other = new HashMap<String, Object>();
		other.put("x-max-length", 5);
		try {
			new RabbitSender().send(queue, TestSupport.para("n", 6), other);
			fail("a queue is declared with its first arguments only");
		} catch (Exception expected) {
		}
		assertEquals("a channel the broker closed is counted off", open - 1, RabbitUtils.size(connection));
		// destroy stops the receivers and closes the shared connection.
		MQReceUtils.destroy();
		assertFalse(connection.isOpen());
	}

	/**
	 * Gets an unused port by binding to port 0 and releasing the socket at once.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void kafkaMessagesReachTheKafkaReceiver() throws Exception {
		File dir = Files.createTempDirectory("kafka").toFile();
		int zkPort = freePort();
		int kafkaPort = freePort();
		// ZooKeeper and a single Kafka broker run in-process on the temporary directory. With one
		// broker the offsets topic needs replication factor 1, and the zero rebalance delay lets
		// the consumer group start without waiting.
		ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 50);
		factory.startup(zk);
		Properties props = new Properties();
		props.put("zookeeper.connect", "127.0.0.1:" + zkPort);
		props.put("broker.id", "0");
		props.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
		props.put("log.dirs", new File(dir, "logs").getPath());
		props.put("offsets.topic.replication.factor", "1");
		props.put("offsets.topic.num.partitions", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		KafkaServerStartable broker = KafkaServerStartable.fromProps(props);
		broker.startup();
		String servers = TestSupport.setting("kafka.bootstrap.servers", "127.0.0.1:" + kafkaPort);
		String mqType = TestSupport.setting("mqType", "kafka");
		// MQSendUtils keeps its sender in a static field. Clearing it with reflection lets the
		// send path be chosen again under the kafka setting, and the old sender is put back in
		// finally.
		Field sender = MQSendUtils.class.getDeclaredField("sender");
		sender.setAccessible(true);
		Object rabbitSender = sender.get(null);
		sender.set(null, null);
		try {
			String topic = "kt" + System.nanoTime();
			Handler handler = new Handler(topic, false);
			Handler failing = new Handler(topic + "f", true);
			KafkaReceiver receiver = new KafkaReceiver();
			receiver.addRece(handler);
			receiver.addRece(failing);
			// startRece keeps consuming until destroy, so it runs on a daemon thread that must end
			// within ten seconds of destroy.
			Thread thread = new Thread(receiver::startRece);
			thread.setDaemon(true);
			thread.start();
			// send under mqType kafka and sendKafka both reach the topic, and the message sent
			// with a key keeps it in its body. Arrival order is not fixed, so the keyed message is
			// found by its n.
			MQSendUtils.send(topic, TestSupport.para("key", "k1", "n", 1));
			MQSendUtils.sendKafka(topic, TestSupport.para("n", 2));
			MQSendUtils.sendKafka(failing.queue(), TestSupport.para("n", 3));
			await(handler.received, 2);
			JSONObject first = handler.received.get(0).getIntValue("n") == 1 ? handler.received.get(0) : handler.received.get(1);
			assertEquals("k1", first.getString("key"));
			assertEquals(3, handler.received.get(0).getIntValue("n") + handler.received.get(1).getIntValue("n"));
			for (int i = 0; i < 200 && !failed(failing.queue()); i++) {
				Thread.sleep(50);
			}
			assertTrue(String.valueOf(failures), failed(failing.queue()));
			receiver.destroy();
			thread.join(10000);
			assertFalse("destroy ends the receiver", thread.isAlive());
		} finally {
			sender.set(null, rabbitSender);
			TestSupport.setting("mqType", mqType);
			TestSupport.setting("kafka.bootstrap.servers", servers);
			broker.shutdown();
			factory.shutdown();
		}
	}
}
