package com.dalvalia.max;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Max's Java API (Max can't run here): set() runs the executable once, later, on
 * one low-priority queue thread instead of the caller's stack.
 */
public class MaxQelem {

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "MaxQelem");
		thread.setDaemon(true);
		return thread;
	});

	private final Executable executable;

	public MaxQelem(Executable executable) {
		this.executable = executable;
	}

	public void set() {
		QUEUE.execute(executable::execute);
	}
}
