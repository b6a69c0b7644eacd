/*
 * Publishes the string form of a ParaMap as a persistent plain-text message to a durable queue.
 * The four overloads differ only in whether the exchange is the class default or passed in, and
 * whether queue-declare arguments are supplied. Each call takes a channel from RabbitUtils,
 * declares the queue as durable, non-exclusive and not auto-deleted, binds it, and publishes under
 * the same key. The channel is closed in finally, so the per-connection channel count kept by
 * RabbitUtils drops even when declare, bind or publish throws.
 */
package com.base.mq.rabbit;

import com.base.log.Logging;
import com.base.mq.MQSender;
import com.base.utils.ParaMap;
import com.base.utils.StrUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.util.Map;

/**
 * 消息发送
 */
public class RabbitSender extends MQSender{

	private final static byte[] SEND_CONTENT_PREFIX = new byte[] { 115, 101, 110, 100, 32, 99, 111, 110, 116, 101, 110, 116, 58 };
	
	private final static byte[] EMPTY_CONTENT_MESSAGE = new byte[] { -26, -74, -120, -26, -127, -81, -28, -72, -70, -25, -87, -70 };
	
	private final static byte[] NAN_CONTENT = new byte[] { 78, 97, 78 };
	
    private final static byte[] ROUTING_KEY_PREFIX = new byte[] { 114, 111, 117, 116, 105, 110, 103, 107, 101, 121 };

    private final static byte[] EXCHANGE_NAME = new byte[] { 112, 97, 114, 107, 67, 108, 111, 117, 100 };
    
    private final static byte[] LOGGER_NAME = new byte[] { 114, 97, 98, 98, 105, 116, 45, 115, 101, 110, 100 };
    
    private final static Logging LOG = Logging.getLogging(new String(LOGGER_NAME));
	
	/**
	 * Exchange used by the overloads without an exchangeName. It is never declared here, so it
	 * must already exist on the broker or queueBind fails.
	 */
	public static final String exchange = new String(EXCHANGE_NAME);
	
	/**
	 * Prefix joined to the queue name, giving each queue its own key. The binding key and the
	 * publish key are built the same way, so they always match.
	 */
	public static final String routingkey = new String(ROUTING_KEY_PREFIX);
	
	/**
	 * Content equal to this string is treated as "nothing to send" and is never published.
	 */
	public static final String NaNContent = new String(NAN_CONTENT);

	@Override
	public void send(String queueName, ParaMap params) throws Exception {
		Channel channel = RabbitUtils.getChannel();
		try {
			// Redeclaring an existing queue with the same properties has no effect. With different
			// properties the broker closes the channel with an error, and close in finally then
			// only lowers the count.
			channel.queueDeclare(queueName, true, false, false, null);
			channel.queueBind(queueName, exchange, routingkey+queueName);
			String content = params.toString();
			// Content equal to NaNContent is skipped silently. Empty content, as StrUtils.isNull
			// judges it, throws before anything is published. The channel is closed either way.
			if(!NaNContent.equals(content)){
				if(StrUtils.isNull(content)) throw new Exception(new String(EMPTY_CONTENT_MESSAGE));
				// getBytes uses the platform default charset, and RabbitThread decodes with new
				// String(body). Both sides need the same default encoding for non-ASCII content to
				// survive.
				channel.basicPublish(exchange, routingkey+queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, content.getBytes());
				LOG.info(new String(SEND_CONTENT_PREFIX)+content);
			}
		} finally {
			RabbitUtils.close(channel);
		}
	}

	@Override
	public void send(String exchangeName, String queueName, ParaMap params) throws Exception {
		Channel channel = RabbitUtils.getChannel();
		try {
			channel.queueDeclare(queueName, true, false, false, null);
			channel.queueBind(queueName, exchangeName,routingkey+queueName);
			String content = params.toString();
			if(!NaNContent.equals(content)){
				if(StrUtils.isNull(content)) throw new Exception(new String(EMPTY_CONTENT_MESSAGE));
				channel.basicPublish(exchangeName, routingkey+queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, content.getBytes());
				LOG.info(new String(SEND_CONTENT_PREFIX)+content);
			}
		} finally {
			RabbitUtils.close(channel);
		}
	}

	@Override
	public void send(String queueName, ParaMap params, Map<String, Object> arguments) throws Exception {
		Channel channel = RabbitUtils.getChannel();
		try {
			channel.queueDeclare(queueName, true, false, false, arguments);
			channel.queueBind(queueName, exchange,routingkey+queueName);
			String content = params.toString();
			if(!NaNContent.equals(content)){
				if(StrUtils.isNull(content)) throw new Exception(new String(EMPTY_CONTENT_MESSAGE));
				channel.basicPublish(exchange, routingkey+queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, content.getBytes());
				LOG.info(new String(SEND_CONTENT_PREFIX)+content);
			}
		} finally {
			RabbitUtils.close(channel);
		}
	}

	@Override
	public void send(String exchangeName, String queueName, ParaMap params, Map<String, Object> arguments) throws Exception {
		Channel channel = RabbitUtils.getChannel();
		try {
			channel.queueDeclare(queueName, true, false, false, arguments);
			channel.queueBind(queueName, exchangeName,routingkey+queueName);
			String content = params.toString();
			if(!NaNContent.equals(content)){
				if(StrUtils.isNull(content)) throw new Exception(new String(EMPTY_CONTENT_MESSAGE));
				channel.basicPublish(exchangeName, routingkey+queueName, MessageProperties.PERSISTENT_TEXT_PLAIN, content.getBytes());
				LOG.info(new String(SEND_CONTENT_PREFIX)+content);
			}
		} finally {
			RabbitUtils.close(channel);
		}
	}
	
}
