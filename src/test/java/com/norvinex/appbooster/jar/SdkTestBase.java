/*
 * Each test class gets one HTTP server on a free local port, and the JVM proxy properties send the
 * SDK's plain-HTTP requests to it. Before every test, the SDK's static singletons are cleared by
 * reflection, the server's recorded requests are emptied, a default poll answer is written, and a
 * new activity is built. The helpers then let a test change what the next poll returns, start the
 * manager and drain the main looper, read logged events from the app database, and wait on work
 * done by other threads.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SdkServer;

/**
 * Runs the SDK under Robolectric against the server stand-in, reached through the JVM's proxy
 * settings. AsyncTasks run at once; their results come with idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * Passed to init by start(); ToolsRulesTest expects af_Network.tweakUrl to put this value in
	 * place of [SDKTOKEN].
	 */
	protected static final String TOKEN = "tok42";
	protected static SdkServer server;
	/**
	 * The server reads this file again on every notifications request, so whatever serveJson
	 * writes is what the next poll gets.
	 */
	static File data;
	protected Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		data = File.createTempFile("notifications", ".json");
		// Port 0 lets the system pick a free port. "stubs" is resolved against the working
		// directory and holds the images, pages and dictionaries.
		server = SdkServer.start(0, new File("stubs"), data);
		// Set after start so that port() is known. The properties stay set for the whole class and
		// stopServer clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void setUp() throws Exception {
		// the SDK's singletons outlive a test: each test starts from none
		reset("af_NotificationsManager", "instance");
		reset("tools.af_lang", "instance");
		reset("tools.af_db", "_this");
		reset("tools.af_db", "count");
		// With Runnable::run, an AsyncTask's background work runs inside execute() on the calling
		// thread instead of on a pool thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server.events.clear();
		server.configs.clear();
		// Written before the activity is built, so any poll made during setup sees ids 1 and 2. A
		// test that needs other data calls serve again.
		serve(note(1, 1, ""), note(2, 2, ""));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	protected static void reset(String cls, String field) throws Exception {
		Field f = Class.forName("com.norvinex.appbooster.jar." + cls).getDeclaredField(field);
		f.setAccessible(true);
		// An int field can't take null, so counters are zeroed and all other fields are nulled;
		// passing null as the target works only because the fields are static.
		f.set(null, f.getType() == int.class ? (Object) 0 : null);
	}

	/* what the stand-in answers to the next polls */
	protected static void serveJson(String json) throws Exception {
		Files.write(data.toPath(), json.getBytes());
	}

	protected static void serve(String... notifications) throws Exception {
		// list() leaves the outer object open. For example, serve(note(1, 1, "")) writes
		// {"notifications": [{...}]}.
		serveJson(list(notifications) + "}");
	}

	protected static String list(String... notifications) {
		return "{\"notifications\": [" + String.join(",", notifications) + "]";
	}

	/* a notification in the server's JSON; extra adds fields, each with a leading comma */
	protected static String note(int id, int type, String extra) {
		// note(3, 1, "") gives id 3, type 1, title "T3", content "C3" and release_date 1003.
		return "{\"id\": " + id + ", \"type\": " + type + ", \"title\": \"T" + id + "\", \"content\": \"C" + id
				+ "\", \"release_date\": " + (1000 + id) + extra + "}";
	}

	protected static af_NotificationsManager start() {
		af_NotificationsManager.init(RuntimeEnvironment.getApplication(), TOKEN);
		// Runs what init posted to the main looper, so getInstance is called after the setup work
		// has finished.
		idle();
		return af_NotificationsManager.getInstance();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> events() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("appbooster.db", 0, null);
		Cursor c = db.rawQuery("select event from af_events", null);
		List<String> events = new ArrayList<String>();
		while (c.moveToNext())
			events.add(c.getString(0));
		c.close();
		db.close();
		return events;
	}

	/* for what other threads do, such as image loads */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 250 times with 20 ms sleeps, about 5 seconds. Each round idles the main
		// looper so that results posted by the other thread get delivered, and the final assert
		// fails the test on timeout.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
