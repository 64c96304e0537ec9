/*
 * Exercises the Crittercism singleton under Robolectric against ApiServerStandIn and
 * ServiceStandIn. The tests cover first and repeat setup and reports going to the service, to the
 * server, or into preferences to be resent later. They also cover crash handling, user metadata
 * and names, settings, scaling and the date helpers. Each test starts from a new instance put into
 * the static field by reflection, and background work is finished by idling the main looper and
 * polling.
 */
package com.crittercism.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import crittercism.android.ApiRequest;
import crittercism.android.CrashHandler;
import crittercism.android.CrittercismConfig;
import crittercism.android.UserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.ApiServerStandIn;
import stubs.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CrittercismTest {
	/**
	 * The preferences key under which reports that could not be sent are stored as a JSON array
	 * string.
	 */
	private static final String KEPT = "crittercismStacktracesJsonArray";
	private final Application app = RuntimeEnvironment.getApplication();
	private Crittercism crittercism;
	private ApiServerStandIn server;

	/**
	 * Runs before each test, and again mid-test to stand for an app restart. It calls the private
	 * constructor and puts the result in the static instance field, so getInstance returns an
	 * instance that has not been set up.
	 */
	@Before
	public void freshInstance() throws Exception {
		Constructor<Crittercism> constructor = Crittercism.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		Field field = Crittercism.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, crittercism = constructor.newInstance());
	}

	@After
	public void stopServer() {
		if (server != null) { server.stop(); }
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The address is stored before init, since submitRequest reads it from the same default
	 * preferences on every request.
	 */
	private void startServer() throws Exception {
		server = new ApiServerStandIn();
		prefs().edit().putString(CrittercismConfig.API_URL_SETTING, server.address()).commit();
	}

	private void init() {
		Crittercism.init(app, "app-id", "key-id", "secret");
		// Idling runs what init posted to the main looper before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Waits at most 100 rounds of 50 ms, about five seconds, idling the main looper each round
		// so that handler messages are applied. It then asserts the condition, so a timeout fails
		// the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private long logged(String text) {
		return ShadowLog.getLogsForTag("Crittercism").stream().filter(item -> item.msg.contains(text)).count();
	}

	@Test
	public void firstInitSetsUpEvenWithThePlaceholderIdAndSecondChangesNothing() throws Exception {
		Thread.UncaughtExceptionHandler previous = (thread, e) -> {};
		Thread.setDefaultUncaughtExceptionHandler(previous);
		ServiceStandIn.install(app);
		// With this app id, the library should log one warning yet still install CrashHandler,
		// start and bind the service, and create a session state.
		Crittercism.init(app, "CRITTERCISM_APP_ID", "key-id", "secret");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, logged("valid Crittercism App ID"));
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof CrashHandler);
		assertEquals(ServiceStandIn.ACTION, shadowOf(app).getAllStartedServices().get(0).getComponent().getClassName());
		assertTrue(crittercism.serviceBound);
		Field sessionState = Crittercism.class.getDeclaredField("sessionState");
		sessionState.setAccessible(true);
		assertNotNull(sessionState.get(crittercism));

		CrittercismConfig config = Crittercism.getSettings(crittercism);
		int started = shadowOf(app).getAllStartedServices().size();
		// A second init must keep the same config object and the same crash handler, and must
		// start no further service.
		init();
		assertSame(config, Crittercism.getSettings(crittercism));
		assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
		assertEquals(started, shadowOf(app).getAllStartedServices().size());
	}

	@Test
	public void boundServiceTakesTheReport() throws Exception {
		ServiceStandIn service = ServiceStandIn.install(app);
		init();
		// logError returns true when the bound service took the report, which arrives there as a
		// JSON string.
		assertTrue(crittercism.logError(new IllegalStateException("boom")));
		assertEquals(1, service.reports.size());
		assertTrue(service.reports.get(0).contains("java.lang.IllegalStateException"));
		assertTrue(service.reports.get(0).contains("boom"));
	}

	@Test
	public void disconnectUnregistersThenUnbinds() throws Exception {
		ServiceStandIn service = ServiceStandIn.install(app);
		init();
		crittercism.disconnectService();
		assertEquals(Arrays.asList(app.getPackageName()), service.unregistered);
		assertFalse(crittercism.serviceBound);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void withoutServiceTheServerTakesTheReport() throws Exception {
		startServer();
		init();
		assertEquals(1, logged("Crittercism Initialized."));
		// Without a service, logError returns false and the report goes to the server. One event
		// is recorded and nothing is kept.
		assertFalse(crittercism.logError(new IllegalStateException("boom")));
		assertEquals(1, server.reports.size());
		assertEquals("java.lang.IllegalStateException", server.reports.get(0).getString("exception_name"));
		assertEquals("boom", server.reports.get(0).getString("exception_reason"));
		assertEquals(1, crittercism.getEvents().size());
		assertEquals("[]", prefs().getString(KEPT, "[]"));
	}

	@Test
	public void withoutServerTheReportIsKept() throws Exception {
		init();
		// No address is stored, so the request fails without any connection and the report is
		// kept.
		assertFalse(crittercism.submitRequest(new ApiRequest("/exceptions", new JSONObject())).success);
		assertFalse(crittercism.logError(new IllegalStateException("boom")));
		JSONArray kept = new JSONArray(prefs().getString(KEPT, "[]"));
		assertEquals(1, kept.length());
		assertEquals("boom", kept.getJSONObject(0).getString("exception_reason"));
	}

	@Test
	public void keptReportsAreSentAtNextSetupAndOthersSkipped() throws Exception {
		init();
		crittercism.logError(new IllegalStateException("one"));
		crittercism.logError(new IllegalStateException("two"));
		// A stored entry without report fields is added to the two kept reports. After a restart
		// with a server, only the two reports reach it and the stored array ends empty.
		JSONArray kept = new JSONArray(prefs().getString(KEPT, "[]")).put(new JSONObject().put("other", 1));
		prefs().edit().putString(KEPT, kept.toString()).commit();

		freshInstance();
		startServer();
		init();
		waitFor(() -> server.reports.size() == 2);
		waitFor(() -> prefs().getString(KEPT, "").equals("[]"));
	}

	@Test
	public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
		List<Throwable> handedOn = new Vector<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		ServiceStandIn service = ServiceStandIn.install(app);
		init();
		// The thread's uncaught exception goes to CrashHandler, which should log it to the service
		// and then pass it to the handler set above; join waits for both.
		Thread thread = new Thread(() -> { throw new IllegalStateException("crash"); });
		thread.start();
		thread.join();
		assertEquals(1, service.reports.size());
		assertTrue(service.reports.get(0).contains("crash"));
		assertEquals("crash", handedOn.get(0).getMessage());
	}

	@Test
	public void metadataIsMergedUnderOneId() throws Exception {
		startServer();
		init();
		Crittercism.setMetadata(new JSONObject().put("plan", "free").put("level", 3));
		// The first answer sets the user id. The second call must post that id, so the server
		// merges both metadata objects into one record.
		waitFor(() -> !crittercism.getUserId().equals(""));
		String id = crittercism.getUserId();
		Crittercism.setMetadata(new JSONObject().put("color", "red"));
		waitFor(() -> server.users.get(id).optJSONObject("metadata").has("color"));
		assertEquals(1, server.users.size());
		assertEquals("free", server.users.get(id).getJSONObject("metadata").getString("plan"));
	}

	@Test
	public void usernameSurvivesTheAnswers() throws Exception {
		startServer();
		init();
		Crittercism.setUsername("alice");
		waitFor(() -> !crittercism.getUserId().equals(""));
		assertEquals("alice", server.users.get(crittercism.getUserId()).getString("username"));

		UserInfo answer = new UserInfo();
		answer.userId = "other";
		// An answer with another id and an empty username replaces the id but must keep the
		// username set earlier.
		crittercism.handler.obtainMessage(0, answer).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("other", crittercism.getUserId());
		assertEquals("alice", crittercism.getUsername());
	}

	@Test
	public void beforeInitMetadataCallsOnlyLogTheError() throws Exception {
		Crittercism.setMetadata(new JSONObject().put("plan", "free"));
		Crittercism.setUsername("alice");
		// Each call before init logs one error and changes nothing, so the username keeps its
		// default.
		assertEquals(2, logged("Initialize the Crittercism library"));
		assertEquals("anonymous", crittercism.getUsername());
	}

	@Test
	public void settingsAreStored() {
		init();
		assertTrue(crittercism.setStringSetting("name", "value"));
		assertTrue(crittercism.setBooleanSetting("flag", true));
		assertEquals("value", prefs().getString("name", null));
		assertTrue(prefs().getBoolean("flag", false));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dimensionIsScaledByDensity() {
		init();
		// The hdpi qualifier gives a display density of 1.5, which getScale returns.
		assertEquals(4, crittercism.scaleDimension(3));
	}

	@Test
	public void datesAreParsedAndFormatted() {
		// parseDate should turn the twelve-character string into a Date and give null for the
		// eight-character one.
		assertEquals(new Date(60000), Crittercism.parseDate("0000003c0000"));
		assertNull(Crittercism.parseDate("0000003c"));
		long now = System.currentTimeMillis();
		long day = 24L * 60 * 60 * 1000;
		// The expected labels: 90 seconds gives "1 minute ago", 10 days gives "a week ago", 30
		// days gives "a month ago", and null gives an empty string.
		assertEquals("1 minute ago", Crittercism.formatTimeAgo(new Date(now - 90000)));
		assertEquals("1 day ago", Crittercism.formatTimeAgo(new Date(now - day)));
		assertEquals("3 days ago", Crittercism.formatTimeAgo(new Date(now - 3 * day)));
		assertEquals("a week ago", Crittercism.formatTimeAgo(new Date(now - 10 * day)));
		assertEquals("a month ago", Crittercism.formatTimeAgo(new Date(now - 30 * day)));
		assertEquals("2 years ago", Crittercism.formatTimeAgo(new Date(now - 730 * day)));
		assertEquals("", Crittercism.formatTimeAgo(null));
	}
}
