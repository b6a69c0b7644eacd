/*
 * Runs each MyTimerTask once, at its date, on one shared daemon Timer.
 */
package com.base.task;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TaskManager {

	private static final Timer timer = new Timer(true);

	public static void add(final MyTimerTask task, Date date) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Exceptions are printed and swallowed, so the shared Timer thread keeps running
				// for later tasks.
				try {
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, date);
	}
}
