/*
 * Starts an ApiServerStandIn and installs a ServiceStandIn, then creates ExampleActivity with the
 * server's address as its "api" extra. It waits until a user id arrives, then prints what the
 * service and the server received.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.crittercism.app.Crittercism;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServerStandIn;
import stubs.ServiceStandIn;

/**
 * Plays the host: the API server's and the service's stand-ins, and the Activity that uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		ApiServerStandIn server = new ApiServerStandIn();
		ServiceStandIn service = ServiceStandIn.install(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("api", server.address())).create();

		Crittercism crittercism = Crittercism.getInstance();
		// Polls up to 100 times, 50 ms apart, which is about five seconds. Each round idles the
		// main looper so that MessageHandler can apply the server's answer, and the loop ends
		// early once the user id is non-empty.
		for (int i = 0; i < 100 && crittercism.getUserId().equals(""); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("service bound: " + crittercism.serviceBound + ", reports it received: " + service.reports.size());
		for (JSONObject report : server.reports) {
			System.out.println("report the server received: " + report.get("exception_name") + ": " + report.get("exception_reason"));
		}
		System.out.println("users the server holds: " + server.users);
		System.out.println("user id: " + crittercism.getUserId() + ", username: " + crittercism.getUsername());
		server.stop();
	}
}
