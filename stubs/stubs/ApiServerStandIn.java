package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the API server, on the JDK's HTTP server: POST /exceptions keeps the reports and
 * answers with how many it holds; POST /metadata merges the metadata into the user's record
 * (a new id for a post without a known one) and answers with the record.
 */
public class ApiServerStandIn {
	public final List<JSONObject> reports = new Vector<>();
	public final Map<String, JSONObject> users = new Hashtable<>();
	private final HttpServer server;
	private final Random random = new Random();

	public ApiServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (exchange.getRequestURI().getPath().equals("/exceptions")) {
				JSONArray received = body.getJSONArray("exceptions");
				for (int i = 0; i < received.length(); i++) { reports.add(received.getJSONObject(i)); }
				answer = new JSONObject().put("count", reports.size()).toString();
			} else {
				answer = metadata(body).toString();
			}
		} catch (Exception e) {
			status = 400;
			answer = "{\"error\":\"" + e.getMessage() + "\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
	}

	private JSONObject metadata(JSONObject body) throws Exception {
		JSONObject record = users.get(body.optString("user_id"));
		if (record == null) {
			// 8 hex digits of Unix seconds, then 16 random ones
			String id = String.format("%08x%016x", System.currentTimeMillis() / 1000, random.nextLong());
			record = new JSONObject().put("id", id).put("username", "").put("metadata", new JSONObject());
			users.put(id, record);
		}
		JSONObject metadata = body.getJSONObject("metadata");
		for (Iterator<String> keys = metadata.keys(); keys.hasNext();) {
			String key = keys.next();
			record.getJSONObject("metadata").put(key, metadata.get(key));
		}
		if (metadata.has("username")) { record.put("username", metadata.getString("username")); }
		return record;
	}
}
