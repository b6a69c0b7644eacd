package com.base.task;

/** A task that TaskManager runs once at its date. */
public abstract class MyTimerTask {

	private String id;

	public MyTimerTask(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public abstract void execute() throws Exception;
}
