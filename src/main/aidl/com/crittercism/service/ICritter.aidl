package com.crittercism.service;

import android.content.pm.ApplicationInfo;

// The background service that receives logged errors.
interface ICritter {
	void logError(String json);
	String getProperty(String name);
	void unregisterApp(in ApplicationInfo info);
}
