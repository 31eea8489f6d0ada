package com.nortetix.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ThreadUtil {

	/**
	 * Waits for the future to finish, going on waiting if the thread is interrupted. A cause of the
	 * given class is rethrown as it is; unchecked causes too, and any other is wrapped in a
	 * RuntimeException.
	 *
	 * @param restoreInterrupt when true, an interrupt received while waiting is set again on the
	 *                         thread before returning
	 */
	public static <E extends Throwable> Object getNoInterrupt(Future<?> future, boolean restoreInterrupt, Class<E> exceptionClass) throws E {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return future.get();
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					final Throwable cause = e.getCause();
					if (exceptionClass.isInstance(cause)) {
						throw exceptionClass.cast(cause);
					} else if (cause instanceof RuntimeException) {
						throw (RuntimeException)cause;
					} else if (cause instanceof Error) {
						throw (Error)cause;
					} else {
						throw new RuntimeException(cause);
					}
				}
			}
		} finally {
			if (interrupted && restoreInterrupt) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
