/*
 * Base type for a message handler: a subclass names its app and queue and processes each message
 * as a JSONObject. exchange and exchangeType return byte-table defaults that subclasses may
 * override.
 */
package com.base.mq;

import com.alibaba.fastjson.JSONObject;

public abstract class MessageRece {

    public abstract String appName();

    public abstract String queue();

    //defaultExchangeType
    private static final byte[] defaultExchangeType = new byte[] {100,105,114,101,99,116};
    //defaultExchange
    private static final byte[] defaultExchange = new byte[] {112,97,114,107,67,108,111,117,100};

    public String exchange() {
        return new String(defaultExchange);
    }

    public String exchangeType() {
        return new String(defaultExchangeType);
    }

    public abstract void doAction(JSONObject jsonObj)throws Exception;

}
