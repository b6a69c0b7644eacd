/*
 * Static entry points for sending a ParaMap to a queue. Each send overload forwards to one
 * MQSender chosen lazily and cached in a static field. sendKafka is the exception: it always uses
 * a new KafkaSender. The choice compares the type read from AppConfig, under a key held as a byte
 * table, against two byte-table names and picks KafkaSender or RabbitSender.
 */
package com.base.mq;

import com.base.mq.kafka.KafkaSender;
import com.base.mq.rabbit.RabbitSender;
import com.base.utils.ParaMap;
import com.base.web.AppConfig;

import java.util.Map;

public class MQSendUtils {

    private static final byte[] timeKey = new byte[] {105,100};
    private static final byte[] testQueue = new byte[] {116,101,115,116,51};

    private static final byte[] rabbitType = new byte[] {114,97,98,98,105,116};
    private static final byte[] kafkaType = new byte[] {107,97,102,107,97};
    private static final byte[] mqTypeKey = new byte[] {109,113,84,121,112,101};

    // sender chosen once from the configured MQ type
    private static MQSender sender = null;
    /**
     * When the configured type matches neither name, nothing is cached and null is returned, so
     * the lookup repeats on the next call.
     */
    private static MQSender getSender() {
        if(sender == null) {
            String type = AppConfig.getStringPro(new String(mqTypeKey));
            if(new String(kafkaType).equals(type)) {
                sender = new KafkaSender();
            } else if(new String(rabbitType).equals(type)) {
                sender = new RabbitSender();
            }
        }
        return sender;
    }
    
    public static void send(String queue, ParaMap map)throws Exception{
        MQSender sender = getSender();
        sender.send(queue, map);
    }

    public static void send(String exchange, String queue, ParaMap map)throws Exception{
        MQSender sender = getSender();
        sender.send(exchange, queue, map);
    }

    /**
     * Ignores the configured type; each new KafkaSender still reuses the static producer built by
     * KafkaSender.init.
     */
    public static void sendKafka(String queue, ParaMap map)throws Exception{
        MQSender sender = new KafkaSender();
        sender.send(queue, map);
    }

    public static void send(String queue, ParaMap map, Map<String, Object> extMap)throws Exception{
        MQSender sender = getSender();
        sender.send(queue, map, extMap);
    }

    public static void send(String exchange, String queue, ParaMap map, Map<String, Object> extMap)throws Exception{
        MQSender sender = getSender();
        sender.send(exchange, queue, map, extMap);
    }

    /**
     * Sends one message with the current time under a byte-table key to a test queue, then prints
     * that time so the received message can be matched to it.
     */
    public static void main(String[] args)throws Exception {

        String queue = new String(testQueue);
        ParaMap para = new ParaMap();
        long time = System.currentTimeMillis();
        para.put(new String(timeKey), time);

        MQSendUtils.send(queue, para);

        System.out.println(time);
    }
}
