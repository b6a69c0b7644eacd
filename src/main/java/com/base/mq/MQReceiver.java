/*
 * Keeps the registered message handlers both in order and by queue name, for subclasses that start
 * and stop consumption.
 */
package com.base.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MQReceiver {

    public List<MessageRece> receList = new ArrayList<>();

    public Map<String, MessageRece> receMap = new HashMap<>();

    public void addRece(MessageRece rece) {
        receList.add(rece);
        // A second handler for the same queue replaces the first in receMap, while both stay in
        // receList.
        receMap.put(rece.queue(), rece);
    }

    public abstract void startRece();
    public abstract void destroy();
}
