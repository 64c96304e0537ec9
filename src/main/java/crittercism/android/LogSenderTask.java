/*
 * Takes the last error from the Crittercism instance and sends it alone through
 * PendingStacktraceTask.send. Only when that request fails is the report appended to the pending
 * reports and the stored copy rewritten, so a report that was sent is never kept.
 */
package crittercism.android;

import com.crittercism.app.Crittercism;

import org.json.JSONArray;

/**
 * Sends the last error to the API server; when that fails, keeps it with the pending reports.
 * logError waits for this task while holding its lock, so it calls no synchronized method.
 */
public class LogSenderTask implements Runnable {
	private Crittercism crittercism;

	public LogSenderTask(Crittercism crittercism) {
		this.crittercism = crittercism;
	}

	public void run() {
		StacktraceReport report = Crittercism.getLastError(crittercism);
		if (!PendingStacktraceTask.send(crittercism, new JSONArray().put(report.json)).success) {
			Crittercism.getPendingStacktraces(crittercism).add(report);
			Crittercism.writePendingStacktracesToDisk(crittercism);
		}
	}
}
