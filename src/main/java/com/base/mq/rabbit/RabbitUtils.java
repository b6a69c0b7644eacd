/*
 * Pools RabbitMQ connections made from one lazily created ConnectionFactory and hands out channels
 * on them. Each connection's id holds its open-channel count as a decimal string. getChannel
 * raises that count and close lowers it. getConnection drops closed connections and skips those
 * over maxChannels, opening a new one when none fits. Every getChannel must be paired with exactly
 * one close, or the counts drift. destory closes and removes the pooled connections. main is a
 * load exercise.
 */
package com.base.mq.rabbit;

import com.base.log.Logging;
import com.base.web.AppConfig;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 连接RabbitMQ工具类
 *
 */
public class RabbitUtils {

	private final static byte[] DONE_MESSAGE = new byte[] { 68, 111, 110, 101 };

	private static final byte[] EMPTY = new byte[0];
	
	private static final byte[] FIRST_ID = new byte[] { 49 };
	
	private static final byte[] SEPARATOR = new byte[] { 46, 46, 46 };
	
	private static final byte[] PASSWORD_KEY = new byte[] { 109, 113, 80, 97, 115, 115, 87, 111, 114, 100 };
	
	private static final byte[] USERNAME_KEY = new byte[] { 109, 113, 85, 115, 101, 114, 78, 97, 109, 101 };

	private static final byte[] PORT_KEY = new byte[] { 109, 113, 80, 111, 114, 116 };
	
	private static final byte[] HOST_KEY = new byte[] { 109, 113, 73, 80 };

	private static final byte[] LOGGER_NAME = new byte[] { 114, 97, 98, 98, 105, 116, 45, 117, 116, 105, 108, 115 };
	
	private final static Logging LOG = Logging.getLogging(new String(LOGGER_NAME));

	/**
	 * Built once, on the first getConnectionFactory call, from the host, port and credentials in
	 * AppConfig.
	 */
	private static ConnectionFactory connectionFactory;
	
	private static List<Connection> connections = new ArrayList<Connection>();
	
	/**
	 * The check is "greater than", so a connection at count 100 is still returned. add then makes
	 * it 101, and after that it is skipped. Each connection therefore carries at most 101 channels
	 * from this class.
	 */
	private static int maxChannels = 100;
	
	public synchronized static ConnectionFactory getConnectionFactory() throws Exception{
		if(connectionFactory == null){
			connectionFactory = new ConnectionFactory();
			String host = AppConfig.getStringPro(new String(HOST_KEY));
			int port = AppConfig.getIntPro(new String(PORT_KEY));
			String userName = AppConfig.getStringPro(new String(USERNAME_KEY));
			String password = AppConfig.getStringPro(new String(PASSWORD_KEY));
			connectionFactory.setHost(host);
			connectionFactory.setPort(port);
			connectionFactory.setUsername(userName);
			connectionFactory.setPassword(password);
			// With recovery off, a dropped connection stays closed, and the next getConnection
			// removes it from the pool.
			connectionFactory.setAutomaticRecoveryEnabled(false);
			connectionFactory.setNetworkRecoveryInterval(10000);
		}
		return connectionFactory;
    }
	
	public synchronized static Connection getConnection() throws Exception{
		// Scanning from the end means removing entry i leaves the indices still to visit
		// unchanged.
		for(int i=connections.size()-1; i>=0; i--){
			Connection connection = connections.get(i);
			if(!connection.isOpen()){
				connections.remove(connection);
				continue;
			}
			// size() reads the id, which starts at 0 when the connection is pooled
			if(size(connection) > maxChannels) continue;
			return connection;
		}
		Connection connection = getConnectionFactory().newConnection();
		connection.setId(new String(EMPTY)+0);
		connections.add(connection);
		return connection;
	}
	
	public synchronized static Channel getChannel() throws Exception{
		Connection connection = getConnection();
		// The channel is created before add, so a failed createChannel leaves the count untouched.
		Channel channel = connection.createChannel();
		add(connection);
		// Logs the connection hash, its channel count after add, and the pool size.
		String info = connection.hashCode()+new String(SEPARATOR)+connection.getId()+new String(SEPARATOR)+connections.size();
		LOG.info(info);
		return channel;
	}
	
	// the connection id holds the number of channels currently open on it
	public synchronized static void add(Connection connection){
		String id = connection.getId();
		// A connection that has never been given an id starts at one. Pooled connections already
		// carry an id, so they take the else branch.
		if(id == null){
			connection.setId(new String(FIRST_ID));
		} else {
			// Throws NumberFormatException if the id was set elsewhere to something other than a
			// number.
			int count = Integer.parseInt(id);
			count ++;
			connection.setId(new String(EMPTY)+count);
		}
	}
	
	public synchronized static int size(Connection connection){
		String id = connection.getId();
		int count = Integer.parseInt(id);
		return count;
	}
	
	/**
	 * There is no lower bound. Closing the same channel twice lowers the count twice.
	 */
	public synchronized static void decrease(Connection connection){
		String id = connection.getId();
		int count = Integer.parseInt(id);
		count --;
		connection.setId(new String(EMPTY)+count);
	}

	/**
	 * Not synchronized itself. The channel close runs outside the class lock, and only the
	 * decrease takes it.
	 */
	public static void close(Channel channel) throws Exception{
		// a channel that the broker closed after an error only needs its count decreased
		if(channel.isOpen())
			channel.close();
		if(channel.isOpen()){
			System.out.println();
		}
		decrease(channel.getConnection());
	}
	
	public static void destory(){
		int total = connections.size();
		for(int i=total-1; i>=0; i--){
			Connection connection = connections.get(i);
			try {
				// If close throws, the connection stays in the list and the loop moves on to the
				// next one.
				connection.close();
				connections.remove(connection);
				// Logs the index, the open flag, the negotiated channel maximum, and the channel
				// count left in the id.
				String info = connection+new String(SEPARATOR)+i+new String(SEPARATOR)+connection.isOpen()+new String(SEPARATOR)+connection.getChannelMax()+new String(SEPARATOR)+connection.getId();
				LOG.info(info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs 1000 tasks that each open and close a channel 100 times, holding each channel for 10
	 * ms. That is 100,000 cycles in total, after which it waits and tears the pool down.
	 */
	public static void main(String[] args) throws Exception {
		RabbitUtils.getConnectionFactory();
		ExecutorService executor = Executors.newCachedThreadPool(); 
		for(int i=0; i<1000; i++){
			executor.execute(new Runnable() {
				@Override
				public void run() {
					for(int j=0; j<100; j++){
						try {
							Channel channel = RabbitUtils.getChannel();
							Thread.sleep(10l);
							RabbitUtils.close(channel);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		executor.shutdown();
		// With Long.MAX_VALUE days the wait is effectively unbounded, so destory runs only after
		// every task ends.
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		RabbitUtils.destory();
		System.out.println(new String(DONE_MESSAGE));
	}
}
