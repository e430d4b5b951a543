package com.norvinex.appbooster.jar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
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
	static final String TOKEN = "tok42";
	static SdkServer server;
	static File data;
	Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		data = File.createTempFile("notifications", ".json");
		server = SdkServer.start(0, new File("stubs"), data);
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
		String[][] singletons = {{"af_NotificationsManager", "instance"}, {"tools.af_lang", "instance"},
				{"tools.af_ImageLoader", "cache"}, {"tools.af_db", "_this"}, {"tools.af_db", "count"}};
		for (String[] s : singletons) {
			Field f = Class.forName("com.norvinex.appbooster.jar." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, f.getType() == int.class ? (Object) 0 : null);
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server.events.clear();
		serve(note(1, 1, ""), note(2, 2, ""));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/* what the stand-in answers to the next polls */
	static void serve(String... notifications) throws Exception {
		Files.write(data.toPath(), ("{\"notifications\": [" + String.join(",", notifications) + "]}").getBytes());
	}

	/* a notification in the server's JSON; extra adds fields, each with a leading comma */
	static String note(int id, int type, String extra) {
		return "{\"id\": " + id + ", \"type\": " + type + ", \"title\": \"T" + id + "\", \"content\": \"C" + id
				+ "\", \"release_date\": " + (1000 + id) + extra + "}";
	}

	static af_NotificationsManager start() {
		af_NotificationsManager.init(RuntimeEnvironment.getApplication(), TOKEN);
		idle();
		return af_NotificationsManager.getInstance();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* for what other threads do, such as image loads */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
