/*
 * Holds the app's ids, its versions and a Context. It stores settings in the context's default
 * SharedPreferences and posts JSON requests to the address saved under API_URL_SETTING.
 * submitRequest adds app_id, key_id and library_version to a copy of each body and fills in the
 * ApiRequest it was given. getAppState and getDeviceState build JSON for reports, and
 * recordException appends name and reason records to an in-memory list.
 */
package crittercism.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and its requests to the API server.
 */
public class CrittercismConfig {
	// the string setting that holds the API server's address, e.g. "https://api.example.com"
	public static final String API_URL_SETTING = "crittercismApiUrl";

	public String appId;
	private String keyId;
	private String libraryVersion;
	private String appVersion;
	private Context context;
	/**
	 * A raw list of the JSON records that recordException adds; getEvents returns this same list,
	 * not a copy.
	 */
	private ArrayList events = new ArrayList();

	public CrittercismConfig(Context context, String appId, String keyId, String libraryVersion, String appVersion) {
		this.context = context;
		this.appId = appId;
		this.keyId = keyId;
		this.libraryVersion = libraryVersion;
		this.appVersion = appVersion;
	}

	public float getScale() {
		return context.getResources().getDisplayMetrics().density;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean setBooleanSetting(String key, boolean value) {
		return preferences().edit().putBoolean(key, value).commit();
	}

	public boolean setStringSetting(String key, String value) {
		return preferences().edit().putString(key, value).commit();
	}

	/**
	 * With no address set, an I/O error or an answer other than 2xx, success stays false.
	 */
	public ApiRequest submitRequest(ApiRequest request) {
		// The address is read on every call, so setting it after init still affects the next
		// request. With no address stored, the request comes back untouched with success false.
		String address = preferences().getString(API_URL_SETTING, null);
		if (address == null) { return request; }
		try {
			// Re-parsing copies the body, so the added ids never show up in request.body.
			JSONObject body = new JSONObject(request.body.toString());
			body.put("app_id", appId).put("key_id", keyId).put("library_version", libraryVersion);

			HttpURLConnection connection = (HttpURLConnection) new URL(address + request.path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}

			// Integer division keeps only the hundreds digit: 200 and 204 give 2, 302 gives 3 and
			// 404 gives 4.
			if (connection.getResponseCode() / 100 == 2) {
				// The \A delimiter makes the whole stream one token. An empty answer has no token,
				// so the response becomes an empty object.
				try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
					request.response = new JSONObject(in.hasNext() ? in.next() : "{}");
				}
				request.success = true;
			}
		} catch (Exception e) {
			Log.w("Crittercism", "Request to " + request.path + " failed: " + e);
		}
		return request;
	}

	public JSONObject getAppState() {
		JSONObject state = new JSONObject();
		try {
			state.put("app_version", appVersion).put("package_name", context.getPackageName()).put("library_version", libraryVersion);
		} catch (JSONException e) {}
		return state;
	}

	public JSONObject getDeviceState() {
		JSONObject state = new JSONObject();
		try {
			state.put("model", Build.MODEL).put("os_version", Build.VERSION.RELEASE);
		} catch (JSONException e) {}
		return state;
	}

	public void recordException(Exception e) {
		try {
			// A null message drops the reason key, since org.json's put with a null value removes
			// the key.
			events.add(new JSONObject().put("name", e.getClass().getName()).put("reason", e.getMessage()));
		} catch (JSONException ee) {}
	}

	public ArrayList getEvents() {
		return events;
	}
}
