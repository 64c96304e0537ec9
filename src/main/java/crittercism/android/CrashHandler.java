/*
 * Wraps the handler it replaces. logError runs first, and the finally block hands the throwable on
 * even when logging throws. A null previous handler means nothing runs after logging.
 */
package crittercism.android;

import com.crittercism.app.Crittercism;

/**
 * Logs an uncaught exception, then hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Crittercism crittercism;
	private Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Crittercism crittercism, Thread.UncaughtExceptionHandler previous) {
		this.crittercism = crittercism;
		this.previous = previous;
	}

	public void uncaughtException(Thread thread, Throwable e) {
		try {
			crittercism.logError(e);
		} finally {
			if (previous != null) { previous.uncaughtException(thread, e); }
		}
	}
}
