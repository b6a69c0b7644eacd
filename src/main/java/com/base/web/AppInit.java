package com.base.web;

/**
 * The host application's start-up hook, named by the appInit setting. AppFilter calls init();
 * the message receivers hand failed messages to saveMQException.
 */
public interface AppInit {

	void init() throws Exception;

	void saveMQException(long time, String queue, String message, String error);
}
