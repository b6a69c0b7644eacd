/*
 * Base type for message senders: only the queue-and-map send must be implemented, and the
 * overloads taking an exchange or an extra map do nothing unless a subclass overrides them.
 */
package com.base.mq;

import com.base.utils.ParaMap;

import java.util.Map;

public abstract class MQSender {

    public abstract void send(String queue, ParaMap map)throws Exception;

    public void send(String exchange, String queue, ParaMap map)throws Exception{}

    public void send(String queue, ParaMap map, Map<String, Object> extMap)throws Exception{}

    public void send(String exchange, String queue, ParaMap map, Map<String, Object> extMap)throws Exception{}
}
