/*
 * A mutable record that submitRequest fills in place and returns; response stays null unless
 * success becomes true.
 */
package crittercism.android;

import org.json.JSONObject;

/**
 * One call to the API server: a path and a JSON body, then whether it succeeded and the answer.
 */
public class ApiRequest {
	public String path;
	public JSONObject body;
	public boolean success = false;
	public JSONObject response = null;

	public ApiRequest(String path, JSONObject body) {
		this.path = path;
		this.body = body;
	}
}
