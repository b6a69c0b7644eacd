/*
 * Handles one consumed Kafka record on the thread KafkaReceiver starts and later joins. It looks
 * up the MessageRece registered for the record's topic, parses the text as JSON and runs the
 * handler. It then commits through DataSourceManager; any exception goes to the catch path
 * instead.
 */
package com.base.mq.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.base.ds.DataSourceManager;
import com.base.mq.MQReceiver;
import com.base.mq.MessageRece;
import com.base.web.filter.AppFilter;

import org.apache.log4j.Logger;

public class KafkaThread extends Thread {

    private static final byte[] loggerName = new byte[] {109,113,79,117,116};

    private Logger logger = Logger.getLogger(new String(loggerName));

    private MQReceiver receiver;
    private String queue;
    private long offset;
    private String message;

    public KafkaThread(MQReceiver receiver, String queue, long offset, String message) {
        this.receiver = receiver;
        this.queue = queue;
        this.offset = offset;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            logger.info(message);
            // A topic with no registered handler leaves rece null, and the exception at doAction
            // follows the same failure path. So does a message whose parse result is not a
            // JSONObject and fails the cast.
            MessageRece rece = receiver.receMap.get(queue);
            JSONObject jsonObj = (JSONObject) JSON.parse(message, Feature.DisableSpecialKeyDetect);

            rece.doAction(jsonObj);
            DataSourceManager.commit();
        } catch (Exception e) {
            // roll back and record the failed message
            try {
                DataSourceManager.rollback();
                AppFilter.app.saveMQException(offset, queue, message, e.getMessage());
                DataSourceManager.commit();
            } catch (Exception e1) {
                // If storing the failure also throws, it is only printed and the thread ends
                // normally, so the join in KafkaReceiver still returns.
                e1.printStackTrace();
            }
        }
    }

}
