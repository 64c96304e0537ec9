/*
 * Tied to the main looper, so a UserInfo posted from ApiClient's worker thread is applied through
 * setUserInfo on the main thread. Other message objects are ignored, and the what code is never
 * checked.
 */
package crittercism.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.crittercism.app.Crittercism;

/**
 * Applies, on the main thread, the user info that the API server answered with.
 */
public class MessageHandler extends Handler {
	private Crittercism crittercism;

	public MessageHandler(Crittercism crittercism) {
		super(Looper.getMainLooper());
		this.crittercism = crittercism;
	}

	public void handleMessage(Message msg) {
		if (msg.obj instanceof UserInfo) {
			Crittercism.setUserInfo(crittercism, (UserInfo) msg.obj);
		}
	}
}
