/*
 * Runs a sample host Activity under Robolectric with native graphics and routes all HTTP traffic
 * to a local SdkServer through the JVM proxy properties. The test starts the server and builds the
 * Activity, then lets the poll and image loads run. It prints the overlay's texts and screenshots
 * the window, then opens the wall and does the same for its dialog. main runs the test class
 * outside Maven's test phase and turns the result into an exit code.
 */
package com.norvinex.appbooster.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.af_NotificationsOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkServer;

/**
 * The example host app: an Activity that starts the SDK and shows its overlay, run under
 * Robolectric against the server stand-in. Writes target/example-app.png and
 * target/example-wall.png.
 *
 * mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

	public static class ExampleActivity extends Activity {
		af_NotificationsOverlay overlay;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate so that views built afterwards use it.
			setTheme(android.R.style.Theme_Material_Light_NoActionBar);
			super.onCreate(savedInstanceState);
			// init starts the first poll and returns at once; the answer arrives later.
			af_NotificationsManager.init(this, "example-token");

			FrameLayout root = new FrameLayout(this);
			TextView content = new TextView(this);
			content.setText("My app's own content");
			content.setTextSize(24);
			// -2 is WRAP_CONTENT, so the text is centred at its own size.
			root.addView(content, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
			float density = getResources().getDisplayMetrics().density;
			overlay = new af_NotificationsOverlay(this);
			// -1 is MATCH_PARENT: the overlay is full width and 70 dp high at the bottom, e.g. 140
			// px at density 2.
			root.addView(overlay, new FrameLayout.LayoutParams(-1, (int) (70 * density), Gravity.BOTTOM));
			setContentView(root);
		}
	}

	@Test
	public void run() throws Exception {
		// Port 0 lets the server pick a free port. The answer file can be swapped with the
		// notifications system property.
		SdkServer server = SdkServer.start(0, new File("stubs"), new File(System.getProperty("notifications", "stubs/notifications.json")));
		// HttpURLConnection honours these properties, so requests to the service host names reach
		// the local server without changing the URLs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View overlay = activity.overlay;
		// Four seconds gives the poll and the image loads time to finish before the overlay is
		// read.
		settle(4000);
		System.out.println("overlay " + (overlay.getVisibility() == View.VISIBLE ? "shows: " : "is hidden: ") + texts(overlay));
		screenshot(activity.getWindow().getDecorView(), "target/example-app.png");

		af_NotificationsManager.getInstance().show(activity, false);
		settle(3000);
		// The wall is a Dialog, so its views live in its own window rather than the Activity's.
		View wall = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		System.out.println("wall: " + texts(wall));
		screenshot(wall, "target/example-wall.png");
		server.stop();
	}

	/* lets the poll and the image loads finish */
	static void settle(long ms) throws InterruptedException {
		// Each 50 ms turn sleeps in real time so background threads can progress, and advances the
		// main looper's clock by the same amount. Posted results and delayed hides therefore both
		// run.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static String texts(View v) {
		// Collects TextView texts depth-first, each followed by " | "; other leaf views add
		// nothing.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " | ";
		String s = "";
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				s += texts(((android.view.ViewGroup) v).getChildAt(i));
		return s;
	}

	static void screenshot(View v, String path) throws Exception {
		// The view must already be laid out, since its size sets the bitmap's size.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream os = new FileOutputStream(path);
		// PNG is lossless, so the quality argument has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screenshot: " + path);
	}

	public static void main(String[] args) {
		// The exit code is 0 on success and 1 on any failure.
		boolean ok = JUnitCore.runClasses(ExampleHost.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}
}
