/*
 * Supplies Kafka settings: a fixed consumer group id built from a byte table once at class load,
 * and the broker list, which is read from AppConfig on every call.
 */
package com.base.mq.kafka;

import com.base.web.AppConfig;

public class KafkaConfig {

    //kafka server
    private static final byte[] brokerListKey = new byte[] {107,97,102,107,97,46,98,111,111,116,115,116,114,97,112,46,115,101,114,118,101,114,115};
    //groupIdValue
    private static final byte[] groupIdValue = new byte[] {103,114,111,117,112,73,100,49};

    public static final String groupId = new String(groupIdValue);

    public static String brokerList() {
        String brokerList = AppConfig.getStringPro(new String(brokerListKey));
        return brokerList;
    }

}
