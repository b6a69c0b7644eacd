/*
 * Processes one delivered message on its own thread. It decodes the body as a JSON object, hands
 * it to MessageRece.doAction, commits through DataSourceManager, and only then acks. If any step
 * fails, the work is rolled back, the message is stored through saveMQException, and that record
 * is committed and acked. Only if that recovery also fails is the message rejected with requeue.
 * The channel passed in must stay open until run ends, because both ack and reject use it.
 */
package com.base.mq.rabbit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.base.ds.DataSourceManager;
import com.base.log.Logging;
import com.base.mq.MessageRece;
import com.base.web.filter.AppFilter;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

/**
 * 消费者监听多线程处理类
 *
 */
public class RabbitThread extends Thread{

	private final static byte[] CONTENT_END = new byte[] { 93, 58 };
	
	private final static byte[] CONTENT_LABEL = new byte[] { 32, 114, 101, 99, 101, 32, 99, 111, 110, 116, 101, 110, 116, 91 };
	
	private final static byte[] ROUTING_KEY_LABEL = new byte[] { 32, 114, 111, 117, 116, 105, 110, 103, 75, 101, 121, 58 };
	
	private final static byte[] THREAD_ID_LABEL = new byte[] { 116, 104, 114, 101, 97, 100, 73, 100, 58 };

	private final static byte[] LOGGER_NAME = new byte[] { 114, 97, 98, 98, 105, 116, 45, 116, 104, 114, 101, 97, 100 };

	private final static Logging LOG = Logging.getLogging(new String(LOGGER_NAME));
	
	private Envelope envelope;

	private MessageRece messageRece;
	
	private Channel channel;
	
	private byte[] body;
	
	public RabbitThread(Channel channel, Envelope envelope, MessageRece messageRece, byte[] body){
		this.channel = channel;
		this.envelope = envelope;
		this.messageRece = messageRece;
		this.body = body;
	}
	
	@Override
	public void run() {
		String routingKey = envelope.getRoutingKey();
		long deliveryTag = envelope.getDeliveryTag();
		String message = new String(body);
		try {
			LOG.info(new String(THREAD_ID_LABEL)+Thread.currentThread().getId()+new String(ROUTING_KEY_LABEL)+routingKey+new String(CONTENT_LABEL)+body.length+new String(CONTENT_END)+message);
			Object obj = JSON.parse(message);
			// A JSON array or scalar makes this cast throw ClassCastException. That is caught
			// below and recorded like any other failure.
			JSONObject json = (JSONObject) obj;
			messageRece.doAction(json);
			// Committing before the ack means the broker drops the message only after its work is
			// stored.
			DataSourceManager.commit();
			channel.basicAck(deliveryTag, false);
		}catch (Exception e) {
			// record the failed message and ack it; requeue only if recording fails
			try {
				DataSourceManager.rollback();
				// The record keeps the delivery tag, the consumer's queue name, the raw text and
				// the error message.
				AppFilter.app.saveMQException(deliveryTag, messageRece.queue(), message, e.getMessage());
				DataSourceManager.commit();
				channel.basicAck(deliveryTag, false);
			} catch (Exception e2) {
				try {
					// Requeue true returns the message to the queue for redelivery. It can come
					// back again if the same failure repeats.
					channel.basicReject(deliveryTag, true);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
	}

}
