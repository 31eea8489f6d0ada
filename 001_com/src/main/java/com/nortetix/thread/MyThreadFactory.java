package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool, numbered from 1, so that they show up readably in
 * thread dumps and never keep the JVM alive.
 */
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
