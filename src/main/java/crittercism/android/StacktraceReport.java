/*
 * Builds a report's JSON from a throwable, the stack traces of all threads, the app and device
 * state and the failing thread's id. It can also rebuild a report from stored JSON after checking
 * the fields that building always writes.
 */
package crittercism.android;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One error report: the exception, its causes, the other threads and the app's and device's state.
 */
public class StacktraceReport {
	public JSONObject json;
	public long threadId;

	public static StacktraceReport fromThrowable(Throwable e, Map threads, JSONObject appState, JSONObject deviceState, long threadId) {
		StacktraceReport report = new StacktraceReport();
		report.threadId = threadId;
		try {
			JSONArray lines = new JSONArray();
			// Walks the cause chain into one list. For e caused by c, e's frames come first, then
			// "Caused by: " with c, then c's frames.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause != e) { lines.put("Caused by: " + cause); }
				addLines(lines, cause.getStackTrace());
			}

			JSONArray otherThreads = new JSONArray();
			for (Iterator it = threads.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Thread thread = (Thread) entry.getKey();
				// The failing thread is left out here, since its trace is already in lines.
				if (thread.getId() != threadId) {
					JSONArray threadLines = new JSONArray();
					addLines(threadLines, (StackTraceElement[]) entry.getValue());
					otherThreads.put(new JSONObject().put("name", thread.getName()).put("stacktrace", threadLines));
				}
			}

			// A null message or state leaves its key out, since org.json's put removes a key given
			// null. If a put throws, json stays null.
			report.json = new JSONObject().put("exception_name", e.getClass().getName()).put("exception_reason", e.getMessage())
				.put("stacktrace", lines).put("threads", otherThreads).put("app_state", appState)
				.put("device_state", deviceState).put("date", System.currentTimeMillis()).put("thread_id", threadId);
		} catch (JSONException ee) {}
		return report;
	}

	private static void addLines(JSONArray lines, StackTraceElement[] elements) {
		for (int i = 0; i < elements.length; i++) {
			lines.put(elements[i].toString());
		}
	}

	/**
	 * Throws a JSONException when a field that fromThrowable always writes is missing.
	 */
	public static StacktraceReport fromJson(JSONObject json) throws JSONException {
		// Only presence is checked and the values are dropped. exception_reason is not checked
		// because a null message leaves it out. For example, {"other": 1} fails at the first
		// check.
		json.getString("exception_name");
		json.getJSONArray("stacktrace");
		json.getJSONArray("threads");
		json.getLong("date");
		StacktraceReport report = new StacktraceReport();
		report.threadId = json.getLong("thread_id");
		report.json = json;
		return report;
	}
}
