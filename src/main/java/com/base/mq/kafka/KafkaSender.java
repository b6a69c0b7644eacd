/*
 * Publishes ParaMap messages to Kafka through one producer that every instance shares. init builds
 * that producer on first use from KafkaConfig's broker list and property keys and values held as
 * byte tables. send takes a routing key from the map, turns the whole map into text with toString,
 * and sends key and text as bytes. Only the queue-and-map send is overridden, so the exchange and
 * extMap overloads keep MQSender's empty bodies. main times a burst of test sends.
 */
package com.base.mq.kafka;

import com.base.mq.MQSendUtils;
import com.base.mq.MQSender;
import com.base.utils.CharsetUtils;
import com.base.utils.ParaMap;

import java.util.Properties;

import kafka.producer.BaseProducer;
import kafka.producer.NewShinyProducer;

import org.apache.commons.lang.StringUtils;

public class KafkaSender extends MQSender {

    private static final byte[] elapsedLabel = new byte[] {109,115,58};
    private static final byte[] testTopic = new byte[] {116,114,97,79,114,100,101,114,84,101,109,112};
    private static final byte[] secondSuffix = new byte[] {46,46};
    private static final byte[] secondParamKey = new byte[] {112,50};
    private static final byte[] padding = new byte[] {46,46,46};
    private static final byte[] firstParamKey = new byte[] {112,49};
    private static final byte[] testKeyValue = new byte[] {107,101,121,49};
    //empty byte
    private static final byte[] emptyKey = new byte[0];
    private static final byte[] keyName = new byte[] {107,101,121};
    private static final byte[] producerPropValue5 = new byte[] {115,121,110,99};
    private static final byte[] producerPropKey5 = new byte[] {112,114,111,100,117,99,101,114,46,116,121,112,101};
    private static final byte[] producerPropValue4 = new byte[] {115,99,97,108,97,45,112,114,111,100,117,99,101,114};
    private static final byte[] producerPropKey4 = new byte[] {99,108,105,101,110,116,46,105,100};
    private static final byte[] producerPropValue3 = new byte[] {49};
    private static final byte[] producerPropKey3 = new byte[] {114,101,113,117,101,115,116,46,114,101,113,117,105,114,101,100,46,97,99,107,115};
    private static final byte[] producerPropKey2 = new byte[] {118,97,108,117,101,46,115,101,114,105,97,108,105,122,101,114};
    private static final byte[] sharedPropValue = new byte[] {111,114,103,46,97,112,97,99,104,101,46,107,97,102,107,97,46,99,111,109,109,111,110,46,115,101,114,105,97,108,105,122,97,116,105,111,110,46,66,121,116,101,65,114,114,97,121,83,101,114,105,97,108,105,122,101,114};
    private static final byte[] producerPropKey1 = new byte[] {107,101,121,46,115,101,114,105,97,108,105,122,101,114};
    private static final byte[] serversKey = new byte[] {98,111,111,116,115,116,114,97,112,46,115,101,114,118,101,114,115};

    /**
     * Public and static: every KafkaSender, including the one sendKafka creates per call, reuses
     * this producer once init has set it.
     */
    public static BaseProducer producer = null;

    /**
     * synchronized so that concurrent first sends build only one producer; later calls just return
     * the cached one. producerPropKey1 and producerPropKey2 both get sharedPropValue.
     */
    public static synchronized BaseProducer init() {
        if(producer == null) {
            Properties props = new Properties();
            props.put(new String(serversKey), KafkaConfig.brokerList());
            props.put(new String(producerPropKey1), new String(sharedPropValue));
            props.put(new String(producerPropKey2), new String(sharedPropValue));
            props.put(new String(producerPropKey3), new String(producerPropValue3));
            props.put(new String(producerPropKey4), new String(producerPropValue4));
            props.put(new String(producerPropKey5), new String(producerPropValue5));
            producer = new NewShinyProducer(props);
        }
        return producer;
    }

    @Override
    public void send(String queue, ParaMap map)throws Exception {
        BaseProducer kafkaProducer = init();

        // The map's entry under keyName becomes the message key; when it is absent or empty it is
        // replaced by a string from the zero-length emptyKey table, so getBytes below never runs
        // on null.
        String key = map.getString(new String(keyName));
        if(StringUtils.isEmpty(key)) {
            key = new String(emptyKey);
        }
        // The whole map, including its key entry, becomes the message body.
        String message = map.toString();
        // UTF-8, which the consumer's StringDeserializer decodes by default
        kafkaProducer.send(queue, key.getBytes(CharsetUtils.utf), message.getBytes(CharsetUtils.utf));
    }

    /**
     * Sends 1000 test messages to a test topic through sendKafka, each with a fixed key, a counter
     * field and a timestamp field. It prints each map, then the elapsed milliseconds.
     */
    public static void main(String[] args)throws Exception {
        long t1 = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            ParaMap para = new ParaMap();
            para.put(new String(keyName), new String(testKeyValue));
            para.put(new String(firstParamKey), new String(padding)+i+new String(padding));
            para.put(new String(secondParamKey), new String(padding)+System.currentTimeMillis()+new String(secondSuffix));
            System.out.println(para);
            MQSendUtils.sendKafka(new String(testTopic),para);
        }
        long t2 = System.currentTimeMillis();
        System.out.println(new String(elapsedLabel) +(t2-t1));
    }
}
