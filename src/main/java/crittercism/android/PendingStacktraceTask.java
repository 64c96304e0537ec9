/*
 * Takes a snapshot of the pending reports and sends them all in one /exceptions request through
 * send. On success it removes just the snapshot and rewrites the stored copy. LogSenderTask uses
 * send for single reports.
 */
package crittercism.android;

import com.crittercism.app.Crittercism;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the reports read back from disk in one request, and removes them from disk once sent.
 */
public class PendingStacktraceTask implements Runnable {
	private Crittercism crittercism;

	public PendingStacktraceTask(Crittercism crittercism) {
		this.crittercism = crittercism;
	}

	public void run() {
		Vector pending = Crittercism.getPendingStacktraces(crittercism);
		// The snapshot fixes what is sent and what is removed: with three reports sent and a
		// fourth added meanwhile, the fourth stays pending.
		Object[] reports = pending.toArray();
		if (reports.length == 0) { return; }

		JSONArray json = new JSONArray();
		for (int i = 0; i < reports.length; i++) {
			json.put(((StacktraceReport) reports[i]).json);
		}
		if (send(crittercism, json).success) {
			pending.removeAll(Arrays.asList(reports));
			Crittercism.writePendingStacktracesToDisk(crittercism);
		}
	}

	// one request to the API server that carries the given reports
	static ApiRequest send(Crittercism crittercism, JSONArray reports) {
		// The body is {"exceptions": [...]}; submitRequest adds the app's ids to a copy of it.
		ApiRequest request = new ApiRequest("/exceptions", new JSONObject());
		try {
			request.body.put("exceptions", reports);
		} catch (JSONException e) {}
		return crittercism.submitRequest(request);
	}
}
