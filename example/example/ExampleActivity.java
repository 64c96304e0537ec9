/*
 * Sets the library up when the Activity is created and points it at the API server address taken
 * from the launching Intent. It then sets a username and metadata, provokes a
 * NumberFormatException on purpose and logs it as a handled error.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.crittercism.app.Crittercism;

import crittercism.android.CrittercismConfig;

import org.json.JSONObject;

/**
 * An app's Activity that sets the library up and logs a handled error.
 */
public class ExampleActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crittercism.init(this, "my-app-id", "my-key-id", "my-secret");
		Crittercism.getInstance().setStringSetting(CrittercismConfig.API_URL_SETTING, getIntent().getStringExtra("api"));
		Crittercism.setUsername("alice");
		try {
			Crittercism.setMetadata(new JSONObject().put("plan", "free").put("level", 3));
			Integer.parseInt("three");
		} catch (Exception e) {
			Crittercism.getInstance().logError(e);
		}
	}
}
