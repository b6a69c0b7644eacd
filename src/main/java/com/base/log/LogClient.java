/*
 * Buffers log records in a static concurrent queue and drains them on a Timer every five seconds.
 * Each record's text is sent as the body of an HTTP call to a URL built from configuration plus
 * LOG_WRITE_PATH. addLog may be called from any thread, but records are only sent once start has
 * scheduled the task, and each start call adds another task to the same shared Timer. main1 shows
 * the expected order: enqueue a record, then start.
 */
package com.base.log;

import com.base.http.HttpManager;
import com.base.utils.ParaMap;
import com.base.web.AppConfig;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogClient extends TimerTask {
	private static final byte[] THIRD_ITEM = {-28, -67, -96, -27, -91, -67, -17, -68, -127};
	private static final byte[] WORLD_TEXT = {87, 111, 114, 108, 100, 33};
	private static final byte[] HELLO_TEXT = {72, 101, 108, 108, 111};
	private static final byte[] BILL_VALUE = {98, 105, 108, 108};
	private static final byte[] KEY_CATALOG = {99, 97, 116, 97, 108, 111, 103};
	private static final byte[] VALUE_CONTENT = {46, 46, 46, 65, 65, 65, 46, 46, 46};
	private static final byte[] KEY_CONTENT = {99, 111, 110, 116, 101, 110, 116};
	private static final byte[] VALUE_INFO = {73, 78, 70, 79};
	private static final byte[] KEY_LEVEL = {108, 101, 118, 108, 101};
	private static final byte[] KEY_RID = {114, 105, 100};
	private static final byte[] LOG_WRITE_PATH = {47, 117, 112, 67, 108, 105, 101, 110, 116, 63, 109, 111, 100, 117, 108, 101, 61, 98, 97, 115, 101, 38, 115, 101, 114, 118, 105, 99, 101, 61, 76, 111, 103, 83, 101, 114, 118, 101, 114, 38, 109, 101, 116, 104, 111, 100, 61, 119, 114, 105, 116, 101};
	private static final byte[] KEY_LOG_URL = {108, 111, 103, 85, 114, 108};
	private static final byte[] MSG_PREFIX = {-26, -105, -91, -27, -65, -105, -26, -88, -95, -27, -68, -113, -28, -72, -70, -17, -68, -102};
	private static final byte[] KEY_LOG_TYPE = {108, 111, 103, 84, 121, 112, 101};
	private static Timer timer = new Timer();
	/**
	 * ConcurrentLinkedQueue lets producer threads offer while the timer thread polls, without
	 * locking; it is unbounded, so records pile up if start is never called.
	 */
	private static Queue<ParaMap> logQueue = new ConcurrentLinkedQueue<ParaMap>();
	public static void addLog(ParaMap param) {
		logQueue.offer(param);
	}
	public static void start() {
		LogClient task = new LogClient();
		// Initial delay 0 runs the first drain at once, then every 5000 ms at a fixed rate; a
		// Timer runs its tasks on one background thread, so drains of this Timer never overlap.
		timer.scheduleAtFixedRate(task, 0, 5000);
		String logType = AppConfig.getStringPro(new String(KEY_LOG_TYPE));
		System.out.println(new String(MSG_PREFIX) + logType);
	}
	@Override
	public void run() {
		// Catching here keeps an exception from escaping run, which would end the Timer's thread
		// and cancel all later drains; a record whose send failed has already been polled and is
		// not requeued.
		try {
			ParaMap param = null;
			// Loops until poll returns null, so one run sends everything queued so far plus
			// anything added while it is sending.
			while ((param = logQueue.poll()) != null) {
				String json = param.toString();
				// The base URL is read from configuration under KEY_LOG_URL, with LOG_WRITE_PATH
				// appended.
				String url = AppConfig.getStringPro(new String(KEY_LOG_URL)) + new String(LOG_WRITE_PATH);
				HttpManager.getData(url, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main1(String[] args) throws Exception {
		ParaMap param = new ParaMap();
		param.put(new String(KEY_RID), System.currentTimeMillis());
		param.put(new String(KEY_LEVEL), new String(VALUE_INFO));
		param.put(new String(KEY_CONTENT), new String(VALUE_CONTENT));
		param.put(new String(KEY_CATALOG), new String(BILL_VALUE));
		addLog(param);
		start();
	}

	/**
	 * Standalone check that does not touch the logging path: offers three strings to a LinkedList,
	 * prints its size 3, and exits.
	 */
	public static void main(String[] args) throws Exception {

		Queue<String> queue = new LinkedList<String>();

		queue.offer(new String(HELLO_TEXT));

		queue.offer(new String(WORLD_TEXT));

		queue.offer(new String(THIRD_ITEM));

		System.out.println(queue.size());

		System.exit(0);

	}

}
