/*
 * Runs off the main thread. It posts the current user id and the metadata to /metadata. On success
 * it wraps the answer's id and username in a UserInfo and sends it as message 0 to the Crittercism
 * handler, so the user fields are set on the main thread.
 */
package crittercism.android;

import android.util.Log;

import com.crittercism.app.Crittercism;

import org.json.JSONObject;

/**
 * Sends the user's metadata to the API server and hands the user info it answers with to the
 * main thread.
 */
public class ApiClient implements Runnable {
	private Crittercism crittercism;
	private JSONObject metadata;

	public ApiClient(Crittercism crittercism, JSONObject metadata) {
		this.crittercism = crittercism;
		this.metadata = metadata;
	}

	public void run() {
		try {
			JSONObject body = new JSONObject().put("user_id", crittercism.getUserId()).put("metadata", metadata);
			ApiRequest request = crittercism.submitRequest(new ApiRequest("/metadata", body));
			if (request.success) {
				UserInfo userInfo = new UserInfo();
				// getString throws when the answer has no id; the catch below then logs a warning
				// and no message is sent.
				userInfo.userId = request.response.getString("id");
				userInfo.username = request.response.optString("username");
				crittercism.handler.obtainMessage(0, userInfo).sendToTarget();
			}
		} catch (Exception e) {
			Log.w("Crittercism", "Failed to send metadata: " + e);
		}
	}
}
