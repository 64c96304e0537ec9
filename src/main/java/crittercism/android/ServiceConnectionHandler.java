/*
 * Android calls these on the main thread when the bind connects or when the service's process goes
 * away. Each method sets the Crittercism service proxy and the serviceBound flag together, so the
 * flag is true exactly when these methods have left the proxy non-null.
 */
package crittercism.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.crittercism.app.Crittercism;
import com.crittercism.service.ICritter;

/**
 * Hands the bound background service to the library, and takes it back when it goes away.
 */
public class ServiceConnectionHandler implements ServiceConnection {
	private Crittercism crittercism;

	public ServiceConnectionHandler(Crittercism crittercism) {
		this.crittercism = crittercism;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		crittercism.service = ICritter.Stub.asInterface(binder);
		crittercism.serviceBound = true;
	}

	public void onServiceDisconnected(ComponentName name) {
		crittercism.service = null;
		crittercism.serviceBound = false;
	}
}
