/*
 * Waits on a Future without giving up on interrupts, and unwraps its failure into the caller's
 * chosen exception type.
 */
package com.nortetix.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ThreadUtil {

	/**
	 * Waits through interrupts. A cause of the given class, or unchecked, is rethrown as it is.
	 */
	public static <E extends Throwable> Object getNoInterrupt(Future<?> future, boolean restoreInterrupt, Class<E> exceptionClass) throws E {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return future.get();
				} catch (InterruptedException e) {
					// An interrupt only sets the flag, and the loop calls get again, so the method
					// returns only once the future finishes; finally re-raises the interrupt if
					// asked.
					interrupted = true;
				} catch (ExecutionException e) {
					final Throwable cause = e.getCause();
					if (exceptionClass.isInstance(cause)) {
						throw exceptionClass.cast(cause);
					} else if (cause instanceof RuntimeException runtime) {
						throw runtime;
					} else if (cause instanceof Error error) {
						throw error;
					}
					// A checked cause of any other class is wrapped, because the method may only
					// throw E.
					throw new RuntimeException(cause);
				}
			}
		} finally {
			if (interrupted && restoreInterrupt) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
