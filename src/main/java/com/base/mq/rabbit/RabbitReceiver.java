/*
 * When started, opens one RabbitMQ channel for each registered receiver, declares a durable
 * exchange and a durable queue, binds them and starts consuming, with each delivery handed to a
 * new RabbitThread. destroy closes every channel opened that way and then calls
 * RabbitUtils.destory.
 */
package com.base.mq.rabbit;

import com.base.mq.MQReceiver;
import com.base.mq.MessageRece;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes the queue of every registered MessageRece, bound to its exchange with the key that
 * RabbitSender publishes with, and hands each delivery to a RabbitThread.
 */
public class RabbitReceiver extends MQReceiver {

	/**
	 * Each channel opened by startRece, kept so that destroy can close them.
	 */
	private List<Channel> channels = new ArrayList<Channel>();

	@Override
	public void startRece() {
		for (final MessageRece rece : receList) {
			// A failure for one receiver is printed and the loop goes on, so the other queues are
			// still consumed.
			try {
				Channel channel = RabbitUtils.getChannel();
				channels.add(channel);
				channel.exchangeDeclare(rece.exchange(), rece.exchangeType(), true);
				channel.queueDeclare(rece.queue(), true, false, false, null);
				// The binding key is RabbitSender.routingkey with the queue name appended.
				channel.queueBind(rece.queue(), rece.exchange(), RabbitSender.routingkey + rece.queue());
				// autoAck is false, so the broker holds each delivery as unacknowledged until it
				// is acknowledged on the channel.
				channel.basicConsume(rece.queue(), false, new DefaultConsumer(channel) {
					@Override
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
						// Each message is processed on a new thread, so the consumer callback
						// returns at once.
						new RabbitThread(getChannel(), envelope, rece, body).start();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destroy() {
		for (Channel channel : channels) {
			try {
				RabbitUtils.close(channel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared so that a later destroy does not close the same channels again.
		channels.clear();
		RabbitUtils.destory();
	}
}
