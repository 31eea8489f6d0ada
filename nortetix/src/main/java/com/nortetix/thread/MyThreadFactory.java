/*
 * Makes daemon threads named after the factory plus a running number, such as pool 1 and pool 2,
 * so they never keep the JVM from exiting.
 */
package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MyThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public MyThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		final Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}

}
