package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import com.crittercism.service.ICritter;

import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the separate background service app that receives logged errors: it keeps each
 * report JSON, and the package name of each app that unregisters.
 */
public class ServiceStandIn extends ICritter.Stub {
	public static final String ACTION = "com.crittercism.service.CrittercismService";
	public static final String VERSION = "stand-in 1";

	public final List<String> reports = new Vector<>();
	public final List<String> unregistered = new Vector<>();

	public void logError(String json) {
		reports.add(json);
	}

	public String getProperty(String name) {
		return "com.crittercism.service.library_version".equals(name) ? VERSION : null;
	}

	public void unregisterApp(ApplicationInfo info) {
		unregistered.add(info.packageName);
	}

	/** Installs a new stand-in, as Android would find and bind the service app. */
	public static ServiceStandIn install(Application application) throws Exception {
		ServiceStandIn service = new ServiceStandIn();
		ComponentName name = new ComponentName(application, ACTION);
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(application.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
		shadowOf(application).setComponentNameAndServiceForBindService(name, service);
		return service;
	}
}
