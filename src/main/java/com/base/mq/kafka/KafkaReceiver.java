package com.base.mq.kafka;

import com.base.mq.MQReceiver;
import com.base.mq.MessageRece;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.log4j.Logger;

/**
 * Subscribes one consumer to the queue of every registered MessageRece and hands each record to a
 * thread of its own. A batch is handled in full before the next poll, which commits its offsets.
 */
public class KafkaReceiver extends MQReceiver {

    private static final byte[] extraPropValue = new byte[] {101,97,114,108,105,101,115,116};
    private static final byte[] extraPropKey = new byte[] {97,117,116,111,46,111,102,102,115,101,116,46,114,101,115,101,116};
    private static final byte[] flagPropKey = new byte[] {101,110,97,98,108,101,46,97,117,116,111,46,99,111,109,109,105,116};
    private static final byte[] serversKey = new byte[] {98,111,111,116,115,116,114,97,112,46,115,101,114,118,101,114,115};
    private static final byte[] groupIdKey = new byte[] {103,114,111,117,112,46,105,100};
    private static final byte[] suffix = new byte[] {93,46,46,46};
    private static final byte[] prefix = new byte[] {75,97,102,107,97,32,114,101,99,101,91};


    private Logger logger = Logger.getLogger(KafkaReceiver.class);

    private KafkaConsumer<String, String> consumer;

    /**
     * Returns only after destroy: call it on a dedicated thread, and only after all addRece calls,
     * because the topic list is fixed when subscribe runs.
     */
    @Override
    public void startRece() {

        System.out.println(new String(prefix)+receList.size()+new String(suffix));

        Properties props = new Properties();

        props.put(new String(groupIdKey), KafkaConfig.groupId);
        props.put(new String(serversKey), KafkaConfig.brokerList());
        props.put(new String(flagPropKey), true);
        props.put(new String(extraPropKey), new String(extraPropValue));

        StringDeserializer sd = new StringDeserializer();
        consumer = new KafkaConsumer <String, String>(props,sd,sd);

        List<String> topicList = new ArrayList<>();
        for (MessageRece rece : receList) {
            topicList.add(rece.queue());
        }

        consumer.subscribe(topicList);

        try {
            while (true) {
                // With a Long.MAX_VALUE timeout, poll waits until records arrive instead of
                // returning empty batches.
                ConsumerRecords<String, String> records = consumer.poll(Long.MAX_VALUE);

                // each record is handled on its own thread
                List<Thread> threads = new ArrayList<>();
                Iterator<ConsumerRecord<String, String>> iterator = records.iterator();
                while (iterator.hasNext()) {
                    ConsumerRecord<String, String> record = iterator.next();

                    long offset = record.offset();
                    String topic = record.topic();
                    String message = record.value();

                    // One thread per record of the batch, so records from the same partition may
                    // be handled concurrently and finish out of order.
                    Thread t = new KafkaThread(this, topic, offset, message);
                    t.start();
                    threads.add(t);
                }
                for (Thread t : threads) {
                    t.join();
                }
            }
        } catch (WakeupException | InterruptedException e) {
            // destroy woke the poll
        } finally {
            consumer.close();
        }
    }

    /**
     * KafkaConsumer is not thread-safe, so destroy only wakes the poll, and startRece closes the
     * consumer on its own thread. consumer is null if startRece never ran.
     */
    @Override
    public void destroy() {
        if (consumer != null)
            consumer.wakeup();
    }
}
