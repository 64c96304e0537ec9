/*
 * Stores the application context of the given context in a static field, not the passed context
 * itself, such as an Activity.
 */
package crittercism.android;

import android.content.Context;

/**
 * Keeps the application context for the library.
 */
public class ContextInitializer {
	private static Context applicationContext;

	public static void initialize(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
