package com.base.mq;

import com.base.mq.kafka.KafkaReceiver;
import com.base.mq.rabbit.RabbitReceiver;
import com.base.web.AppConfig;

/**
 * Registers the host application's handlers with the receiver for the configured MQ type and
 * receives on a thread of its own.
 */
public class MQReceUtils {

    private static final byte[] rabbitType = new byte[] {114,97,98,98,105,116};
    private static final byte[] kafkaType = new byte[] {107,97,102,107,97};
    private static final byte[] mqTypeKey = new byte[] {109,113,84,121,112,101};

    // receiver chosen once from the configured MQ type
    private static MQReceiver receiver = null;

    private static MQReceiver getReceiver() {
        if(receiver == null) {
            String type = AppConfig.getStringPro(new String(mqTypeKey));
            if(new String(kafkaType).equals(type)) {
                receiver = new KafkaReceiver();
            } else if(new String(rabbitType).equals(type)) {
                receiver = new RabbitReceiver();
            }
        }
        return receiver;
    }

    public static void addRece(MessageRece rece) {
        getReceiver().addRece(rece);
    }

    /**
     * Call after every addRece: the receivers fix their queue list when they start.
     */
    public static void start() {
        final MQReceiver mqReceiver = getReceiver();
        Thread thread = new Thread() {
            @Override
            public void run() {
                mqReceiver.startRece();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public static void destroy() {
        if(receiver != null) {
            receiver.destroy();
        }
    }
}
