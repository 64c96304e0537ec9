/*
 * Holds the library's single shared state and is its public entry point. init wires the instance
 * to a Context, builds the CrittercismConfig, reloads saved stack traces, installs a chained
 * CrashHandler and, when an app resolves the service intent, starts and binds the background
 * service. logError builds a StacktraceReport and hands its JSON to the bound service, or else
 * starts a LogSenderTask and waits for it. Pending reports live in a Vector that
 * readPendingStacktracesFromDisk fills and writePendingStacktracesToDisk saves, to shared
 * preferences first and to a per-app file when that fails. Static helpers taking a Crittercism
 * argument expose private state to the helper classes that receive the instance.
 */
package com.crittercism.app;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crittercism.service.ICritter;

import crittercism.android.ApiRequest;
import crittercism.android.SessionState;
import crittercism.android.StacktraceReport;
import crittercism.android.CrashHandler;
import crittercism.android.ContextInitializer;
import crittercism.android.ServiceConnectionHandler;
import crittercism.android.MessageHandler;
import crittercism.android.ApiClient;
import crittercism.android.PendingStacktraceTask;
import crittercism.android.LogSenderTask;
import crittercism.android.UserInfo;
import crittercism.android.CrittercismConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the library: initialization, user metadata and error logging.
 */
public class Crittercism {
  /**
   * Created eagerly when the class loads, so getInstance never returns null, but every method that
   * touches context or config needs init to have run first.
   */
  private static Crittercism instance = new Crittercism();
	public static Crittercism getInstance() {
		return instance;
	}
	private CrittercismConfig config;
	
  private SessionState sessionState;
	private UserInfo userInfo = null;
	private boolean initialized = false;
	private Context context = null;
	private float scale = 1.0f;
	private StacktraceReport lastError;
	
	private Vector pendingStacktraces = new Vector();	
	
	private String appVersion = "";
	private String packageName = "";

	public boolean serviceBound = false;
	public ICritter service = null;

	public final Handler handler = new MessageHandler(this);

	// connection to the background service that receives logged errors
	private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);

  /**
   * Synchronized on the class, so concurrent calls cannot both pass the initialized check. The
   * placeholder-ID warning is only logged, and initialization still goes ahead with that ID.
   */
  public static synchronized void init(Context context, String app_id, String key_id, String secret) {
    if (app_id.equals("CRITTERCISM_APP_ID"))
      Log.e("Crittercism", "ERROR: Crittercism will NOT work unless you enter a valid Crittercism App ID. Check your settings page to find the ID.");
    
    if(!instance.initialized) {
    	try {
	      // initInstance sets initialized before any step that can throw, so if a later step
	      // fails, later init calls skip everything and the instance stays partly set up.
	      instance.initInstance(context, app_id, key_id); 
				ContextInitializer.initialize(context);
      
				Log.i("Crittercism", "Crittercism Initialized.");
      
				new Thread(new PendingStacktraceTask(instance)).start();
    	} catch (Exception e) {
      	e.printStackTrace();
      	Log.e("Crittercism", "Failed to initialize Crittercism - Please report this issue, thanks!");
      }
    }
  }

  private Crittercism() { }

  /**
   * Order matters: context must be set before loadAppVersion reads the package manager, and config
   * must exist before readPendingStacktracesFromDisk uses config.appId in the fallback file name.
   */
  private void initInstance(Context context, String app_id, String key_id) { 
    this.initialized = true;
    this.context = context;
    this.appVersion = this.loadAppVersion();

    this.config = new CrittercismConfig(context, app_id, key_id, "1.0.3", appVersion);
    this.readPendingStacktracesFromDisk();

    // The existing default handler is passed into the new CrashHandler, so a handler that was
    // already installed stays in the chain, and a CrashHandler is never wrapped a second time.
    Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
    if (currentHandler instanceof CrashHandler) {
      // dont inject our crash handler
    } else {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, currentHandler));
    }

    this.scale = config.getScale();
    
    {
      Intent intent = new Intent("com.crittercism.service.CrittercismService");
      intent.putExtra("com.crittercism.service.app_info", this.loadApplicationInfo());
      // Android 5 and later start and bind only an explicit intent: with no service, logError
      // takes its direct path.
      ResolveInfo resolved = this.context.getPackageManager().resolveService(intent, 0);
      if (resolved != null) {
        intent.setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
        this.context.startService(intent);
        this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Creates a SessionState only when none exists, so an existing session object is kept.
    if (this.sessionState == null) { this.sessionState = new SessionState((byte) 0); }
  }

	public static void setUsername(String username) {
		if (instance.initialized) {
			try {
				// The username is also stored locally so that setUserInfo can carry it over when
				// the user object is later replaced.
				if(instance.userInfo ==  null) { instance.userInfo = new UserInfo(); }
				instance.userInfo.username = username;

				JSONObject attrs = new JSONObject();
				attrs.put("username", username);

				setMetadata(attrs);
			} catch (Exception e) {}
		} else {
			Log.e("Crittercism", "Initialize the Crittercism library before using its methods.");
		}
	}

	public static void setMetadata(JSONObject jsonObject) {
		if (instance.initialized) {
			// Each call starts its own thread, so two quick calls may reach the server in either
			// order.
			new Thread(new ApiClient(instance, jsonObject)).start();
		} else {
			Log.e("Crittercism", "Initialize the Crittercism library before using its methods.");
		}
	}

	public final void disconnectService() {
		if (serviceBound) {
			if (this.service != null) {
				// Unregistering is tried before unbinding, while the service handle is still
				// usable; any failure is ignored so that the unbind below still runs.
				try { this.service.unregisterApp(loadApplicationInfo()); } catch (Exception e) {}
			}
			
			try {
				context.unbindService(serviceConnection);
				// Cleared only when unbindService returns normally; if unbinding throws,
				// serviceBound stays true and a later call tries again.
				serviceBound = false;
			} catch (Exception e) {}
		}
	}
	
	private ApplicationInfo loadApplicationInfo() {
		ApplicationInfo appInfo = null;
		
		try {
			// The reflective call is tried first; if it throws, the package manager lookup by
			// package name is the fallback, and the method returns null only when both fail.
			appInfo = (ApplicationInfo) Context.class.getMethod("getApplicationInfo").invoke(context);
		} catch (Exception e) {
			try {
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			} catch (Exception e2) {}
		}
		
		return appInfo;
	}
	
	private String loadAppVersion() {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionName;
		} catch (Exception e) {}
		
		// Used only when the package lookup throws; a package with no versionName still returns
		// null from the try block.
		return "1.0";
	}

	public final ArrayList getEvents() {
		return config.getEvents();
	}

	public final boolean setBooleanSetting(String key, boolean value) {
		return config.setBooleanSetting(key, value);
	}
	
	public final boolean setStringSetting(String key, String value) {
		return config.setStringSetting(key, value);
	}

	public final ApiRequest submitRequest(ApiRequest request) {
		return config.submitRequest(request);
	}
	
	/**
	 * The cast truncates toward zero: with scale 1.5 a dimension of 5 gives 7.5, returned as 7.
	 */
	public final int scaleDimension(int dimension) {
		return (int)(scale * dimension);
	}
	
	public final float getScale() {
		return scale;
	}


	public static Context getContext(Crittercism crittercism) {
		return crittercism.context;
	}

	/**
	 * An empty or null packageName is filled once from the context and then reused.
	 */
	public final String getPackageName() {
		if (packageName == null || packageName.equals("")) {
			packageName = this.context.getPackageName();
		}
		return packageName;
	}

	public final boolean isIntentResolvable(Intent intent) {
		// True when at least one activity matches the intent, so callers can check before starting
		// it.
		if(context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			return true;
		}
		return false;
	}

	public static UserInfo getUserInfo(Crittercism crittercism) {
		return crittercism.userInfo;
	}

	/**
	 * A non-empty username already set is kept over the one in the new object: if the old username
	 * is "ann" and the new object holds "bob", the result still holds "ann".
	 */
	public static void setUserInfo(Crittercism crittercism, UserInfo userInfo) {
		String nickname = null;
		if (crittercism.userInfo != null && !crittercism.userInfo.username.equals("")) {
			nickname = crittercism.userInfo.username;
		}

		crittercism.userInfo = userInfo;

		if(nickname != null) {
			crittercism.userInfo.username = nickname;
		}
	}

	public static ApplicationInfo getApplicationInfo(Crittercism crittercism) {
		return crittercism.loadApplicationInfo();
	}

	public static CrittercismConfig getSettings(Crittercism crittercism) {
		return crittercism.config;
	}
	
	/**
	 * Returns an empty string only when no user object exists; otherwise the stored userId is
	 * returned as is, even if null.
	 */
	public final String getUserId() {
		String id = "";

		if(this.userInfo != null) {
			id = this.userInfo.userId;
		}

		return id;
	}

	/**
	 * "anonymous" is the fallback only when userInfo is null.
	 */
	public final String getUsername() {
		String username = "anonymous";

		if(this.userInfo != null) {
			username = this.userInfo.username;
		}

		return username;
	}

	public static Date parseDate(String id){
		Date date = null;
		// the first 8 hex digits hold a Unix time in seconds
		if (id.length() > 8){
			try{
				// IDs of 8 characters or fewer give null. Integer.parseInt accepts at most
				// 7fffffff, so a larger prefix throws, is caught, and also gives null.
				long seconds = Integer.parseInt(id.substring(0,8),16);
				date = new Date(seconds * 1000L);
			}catch (Exception e){}
		}
		return date;
	}
	
	public static String formatTimeAgo(Date date) {
		String timeAgo = "";
		if (date != null) {
			Date now = new Date();
			// A future date gives a negative difference; days is then zero or below and sec is not
			// positive, so the result is "just now".
			long diffInMs = now.getTime() - date.getTime();
			
			long days = diffInMs / (1000L * 60 * 60 * 24);
			// sec is only the part below one day, so the hour, minute and second branches apply
			// only when days is zero.
			long sec = diffInMs % (1000L * 60 * 60 * 24) / 1000;
			if (days > 0) {
				if (days == 1) {
					timeAgo = "1 day ago";
				} else if (days < 7) {
					timeAgo = days + " days ago";
				} else if (days >= 7 && days < 14){
					timeAgo = "a week ago";
				} else if (days >= 14 && days < 21){
					timeAgo =  "2 weeks ago";
				} else if (days >= 21 && days < 30){
					 timeAgo = "3 weeks ago";
				} else if (days >= 30 && days < 60){
					 timeAgo = "a month ago";
				} else if (days < 365) {
					// From 60 to 364 days the count is days / 30 rounded down: 100 days gives "3
					// months ago".
					long months = days / 30;
					timeAgo = months + " months ago";
				} else {
					// 400 days gives 1 and "a year ago"; 800 days gives 2 and "2 years ago".
					long years = days / 365;
					if (years == 1) { timeAgo = "a year ago"; } else { timeAgo = years +" years ago"; }
				}
				
			} else {
				if (sec >= 3600) {
					long hours = sec / 3600;
					if (hours == 1) { timeAgo = "1 hour ago"; } else { timeAgo = hours + " hours ago"; }
				} else if (sec > 60) {
					long min = sec / 60;
					if (min == 1) { timeAgo = "1 minute ago"; } else { timeAgo = min + " minutes ago"; }
				} else if (sec > 0) {
					if (sec == 1) { timeAgo = "1 second ago!"; } else { timeAgo = sec + " seconds ago"; }
				} else {
					timeAgo = "just now";
				}
			}
		}
		return timeAgo;
	}

  private void readPendingStacktracesFromDisk() {
    JSONArray stacktraces = new JSONArray();
    JSONArray fileStacktraces = new JSONArray();
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

    try {
      // Shared preferences are read first; a missing key yields an empty array and unparseable
      // text is replaced by one.
      String jsonString = sharedPreferences.getString("crittercismStacktracesJsonArray", new JSONArray().toString());
      stacktraces = new JSONArray(jsonString);
    } catch (JSONException e) {
      stacktraces = new JSONArray();
    }
    
    // The file written by writePendingStacktracesToDisk is read only when preferences hold no
    // reports. Lines are joined without separators, which keeps valid JSON intact, and any read
    // error leaves data empty, so the parse below yields an empty array.
    if (stacktraces.length() == 0) {
      String data = "";
      try {
        File filesDir = this.context.getFilesDir();
        File file = new File(filesDir, "critter_"+this.config.appId+".txt");

        FileInputStream fis = new FileInputStream(file);
        BufferedReader in = new BufferedReader(new InputStreamReader(fis));
        String line;

        try {
          while ((line = in.readLine()) != null) {
            data += line;
          }
        } finally {
          in.close();
        }
      } catch (Exception e) {}

      try {
        fileStacktraces = new JSONArray(data);
      } catch (JSONException e) {
        fileStacktraces = new JSONArray();
      }
      }
      
    // Each element is parsed on its own, so one malformed entry is skipped without losing the
    // rest.
    for (int i=0; i < stacktraces.length() ; i++) {
      try {
        JSONObject hash = stacktraces.getJSONObject(i);
        if (hash != new JSONObject()) {
          StacktraceReport report = StacktraceReport.fromJson(hash);
          pendingStacktraces.add(report);
        }
      }catch (JSONException e) {}
    }
    
    for (int i=0; i < fileStacktraces.length() ; i++) {
      try {
        JSONObject hash = fileStacktraces.getJSONObject(i);
        StacktraceReport report = StacktraceReport.fromJson(hash);
        pendingStacktraces.add(report);
      }catch (JSONException e) {}
    }
  }
	
	/**
	 * Synchronized, so reports from several threads are built and sent one at a time. lastError is
	 * set before any send is tried, so it holds this report on both paths.
	 */
	public final synchronized boolean logError(Throwable e) {
		StacktraceReport report = StacktraceReport.fromThrowable(e, Thread.getAllStackTraces(), config.getAppState(), config.getDeviceState(), Thread.currentThread().getId());
    lastError = report;
    
    try {
      // The service path is taken only when the report has JSON and the service answers the
      // library_version property; any other case, including an exception from the call, goes to
      // the catch below.
      if (report.json != null && this.service.getProperty("com.crittercism.service.library_version") != null) {
        this.service.logError(report.json.toString());
      } else {
        throw new Exception();
      }
    } catch (Exception serviceExcept) {
      config.recordException(serviceExcept);
      
      if (report != null) {
        // join blocks the calling thread until the sender finishes, so when logError returns the
        // direct send has ended. An interrupt while waiting ends the wait early.
        Thread sendLogThread = new Thread(new LogSenderTask(this));
        sendLogThread.start();
        try {
          sendLogThread.join();
        } catch (InterruptedException e2) {}
      }
      
      // false means the service did not take the report, even if the direct send worked.
      return false;
    }

    Log.e("Crittercism", "Your error has been logged. Log in to http://www.crittercism.com for more details.");
    return true;
  }
	
	public static Vector getPendingStacktraces(Crittercism crittercism) {
		return crittercism.pendingStacktraces;
	}

	public static StacktraceReport getLastError(Crittercism crittercism) {
		return crittercism.lastError;
	}

	public static void writePendingStacktracesToDisk(Crittercism crittercism) {
		JSONArray pendingStacktracesJson = new JSONArray();
		
		for (Iterator it = crittercism.pendingStacktraces.iterator(); it.hasNext();) {
			StacktraceReport stacktrace = (StacktraceReport)it.next();
			pendingStacktracesJson.put(stacktrace.json);
		}
		
		// The old key is removed and rewritten in the same edit, so a successful commit replaces
		// the stored list as a whole.
		SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(crittercism.context).edit();
		sharedPreferencesEditor.remove("crittercismStacktracesJsonArray");
	  
	    try {
	      sharedPreferencesEditor.putString("crittercismStacktracesJsonArray", pendingStacktracesJson.toString());
	      // A failed commit is turned into an exception so that it takes the same file path as a
	      // put that throws.
	      if (!sharedPreferencesEditor.commit()) { throw new Exception(); }
	    } catch (Exception e) {
	      try {
	        File filesDir = crittercism.context.getFilesDir();

	        // The file is written only when the files directory exists and is writable; otherwise
	        // nothing is stored and no warning is logged.
	        if (filesDir != null && filesDir.canWrite()) {
	          File file = new File(filesDir, "critter_"+crittercism.config.appId+".txt");
	          FileWriter fstream = new FileWriter(file);
	          BufferedWriter out = new BufferedWriter(fstream);
	          try {
	            out.write(pendingStacktracesJson.toString());
	          } finally {
	            out.close();
	          }
	        }
	      } catch (IOException ee) {
	        Log.w("Crittercism", "Failed to store offline crashes!!");
	      }
	    }
	}
}
