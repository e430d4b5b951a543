/*
 * Exercises each user-facing job end to end under Robolectric: start and polling, merging, the
 * overlay, and the wall and its buttons. It also covers opening rows by type, the page's
 * JavaScript bridge, event reports, the dictionary, image loading and caching, the powered-by logo
 * and the bubble. The helpers here open the wall as the latest dialog, find rows in ns and click
 * adapter views. server, start, serve, idle, events, reset and waitFor come from SdkTestBase.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;
import com.norvinex.appbooster.jar.tools.af_lang;
import com.norvinex.appbooster.jar.views.af_bubble;
import com.norvinex.appbooster.jar.xml.af_xml_notification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * One test a job, each through the SDK as af_NotificationsManager.init joins it.
 */
public class SdkJobsTest extends SdkTestBase {
	/**
	 * Its [SDKTOKEN] placeholder is filled with the test token when the page loads, as
	 * openingANotificationFollowsItsType checks.
	 */
	static final String PAGE = "http://sdk.service.example/pages/welcome.html?t=[SDKTOKEN]";

	af_NotificationsWall openWall(af_NotificationsManager m) {
		m.show(activity, false);
		idle();
		// show opens the wall as a Dialog, so the latest dialog is the wall.
		return (af_NotificationsWall) ShadowDialog.getLatestDialog();
	}

	af_Notification row(af_NotificationsManager m, int id) {
		for (af_Notification n : m.ns)
			if (n.id == id)
				return n;
		return null;
	}

	void click(af_NotificationsManager m, int id) {
		// Builds the row's view through the adapter at the row's position in ns and clicks it, as
		// a tap on the wall would.
		m.getAdapter().getView(m.ns.indexOf(row(m, id)), null, null).performClick();
		idle();
	}

	Intent nextStarted() {
		// Takes the next Intent the application started, in start order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startPollsAndSendsTheDeviceConfigOnce() throws Exception {
		// A null here shows each test begins without a manager.
		assertNull(af_NotificationsManager.getInstance());
		af_NotificationsManager m = start();
		assertEquals(2, m.getAdapter().getCount());
		// Only the first poll carries the config. After refresh none is sent, because needUpdate
		// sees it unchanged.
		assertEquals(1, server.configs.size());
		assertTrue(server.configs.get(0).contains("\"sdkVersion\":\"1\""));
		af_NotificationsManager.refresh(new WebView(activity));
		idle();
		assertEquals(1, server.configs.size());
	}

	@Test
	public void secondPollMergesByIdAndKeepsRead() throws Exception {
		af_NotificationsManager m = start();
		// Marks row 1 read through the db before the second poll.
		new af_db.setEventAsyncTask().execute(activity, row(m, 1), "1", true);
		serve("{\"id\": 1, \"type\": 1, \"title\": \"T1 again\", \"content\": \"C\"}", note(3, 1, ""));
		af_NotificationsManager.refresh(new WebView(activity));
		idle();
		// Row 3 is new, so 2 stored plus 1 incoming gives 3 rows. Row 1 takes the new title and
		// keeps its read flag.
		assertEquals(3, m.getAdapter().getCount());
		assertEquals("T1 again", row(m, 1).title);
		assertTrue(row(m, 1).read);
		assertFalse(row(m, 3).read);
	}

	@Test
	public void overlayShowsCountAndNewestTitleThenHidesForTheSmallOverlay() throws Exception {
		af_NotificationsManager.init(activity, TOKEN);
		af_NotificationsOverlay overlay = new af_NotificationsOverlay(activity);
		View small = new View(activity);
		small.setVisibility(View.GONE);
		af_NotificationsManager.getInstance().setSmallOverlay(small);
		idle();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The top text shows the unread count, with the newest unread title beneath it.
		assertEquals("You have 2 new notifications", overlay.tv_top.getText().toString());
		assertEquals("T2", overlay.tv_sub.getText().toString());

		// Six seconds of main-looper time lets the overlay hide itself and reveal the host's small
		// view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.VISIBLE, small.getVisibility());

		// A forced show survives updateUICount. Closing with the close button stays closed after
		// another count update.
		overlay.show(true);
		af_NotificationsManager.getInstance().updateUICount(false);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.findViewById(overlay.id_iv_close).performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		af_NotificationsManager.getInstance().updateUICount(false);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void wallListsTheNotificationsWithTheUnreadCount() throws Exception {
		af_NotificationsOverlay overlay = new af_NotificationsOverlay(activity);
		af_NotificationsManager m = start();
		overlay.getChildAt(0).performClick();
		idle();
		af_NotificationsWall wall = (af_NotificationsWall) ShadowDialog.getLatestDialog();
		assertTrue(wall.isShowing());
		// The title is built by setNotificationsWallTitle, and opening the wall records event 4.
		assertEquals("Notification (2)", wall.notificationsView.tv_notifications.getText().toString());
		assertEquals(2, wall.notificationsView.lv.getChildCount());
		af_xml_notification first = (af_xml_notification) wall.notificationsView.lv.getChildAt(0);
		assertEquals("T2", first.tv_title.getText().toString());
		// The icon lies left of the title in the row layout.
		assertTrue(first.iv_icon.getRight() <= first.tv_title.getLeft());
		assertTrue(events().contains("4"));
	}

	@Test
	public void markAllAsRead() throws Exception {
		af_NotificationsManager m = start();
		af_NotificationsWall wall = openWall(m);
		// tv_clear marks all rows read. The title drops to 0, the button is disabled,
		// getNotifications with true returns no rows and event 2 is recorded.
		wall.notificationsView.tv_clear.performClick();
		idle();
		assertEquals("Notification (0)", wall.notificationsView.tv_notifications.getText().toString());
		assertFalse(wall.notificationsView.tv_clear.isEnabled());
		af_db db = af_db.getDBSync(activity);
		assertEquals(0, db.getNotifications(activity, true).size());
		af_db.release();
		assertTrue(events().contains("2"));
	}

	@Test
	public void sendFeedbackLoadsTheFormWithTheToken() throws Exception {
		af_NotificationsManager m = start();
		af_NotificationsWall wall = openWall(m);
		wall.notificationsView.tv_send.performClick();
		// The form URL carries the test token tok42. The switcher moves to child 1 and event 8 is
		// recorded.
		assertTrue(shadowOf(wall.notificationsView.wv).getLastLoadedUrl().startsWith("https://feedback.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=tok42&did="));
		assertEquals(1, wall.notificationsView.vs.getDisplayedChild());
		assertEquals("Send feedback", wall.notificationsView.tv_notifications.getText().toString());
		assertTrue(events().contains("8"));
		wall.notificationsView.tv_back.performClick();
		assertEquals(0, wall.notificationsView.vs.getDisplayedChild());
		assertTrue(wall.isShowing());

		// show with true opens straight on the feedback page. Back on that page closes the wall
		// instead of returning to the list.
		m.show(activity, true);
		af_NotificationsWall feedback = (af_NotificationsWall) ShadowDialog.getLatestDialog();
		assertEquals(1, feedback.notificationsView.vs.getDisplayedChild());
		feedback.notificationsView.tv_back.performClick();
		assertFalse(feedback.isShowing());
	}

	@Test
	public void openingANotificationFollowsItsType() throws Exception {
		serve(note(1, 1, ", \"url\": \"http://sdk.service.example/ws/sdk/generic/v1/click/getapps.php?id=com.example.game\""),
				note(2, 2, ", \"url\": \"" + PAGE + "\""), note(3, 3, ", \"url\": \"http://vendor.example/news\""), note(4, 8, ""));
		af_NotificationsManager m = start();
		af_NotificationsWall wall = openWall(m);
		WebView wv = wall.notificationsView.wv;

		// Type 3 starts an Intent with its url, and type 1 resolves its click URL through
		// redirects to a market link. Type 2 loads its page in the wall with the token filled and
		// its title shown, and type 8 loads the feedback form. Each open marks the row read and
		// records event 1.
		click(m, 3);
		assertEquals("http://vendor.example/news", nextStarted().getDataString());
		click(m, 1);
		assertEquals("market://details?id=com.example.game", nextStarted().getDataString());
		click(m, 2);
		assertEquals("http://sdk.service.example/pages/welcome.html?t=tok42", shadowOf(wv).getLastLoadedUrl());
		assertEquals("T2", wall.notificationsView.tv_notifications.getText().toString());
		wall.notificationsView.tv_back.performClick();
		click(m, 4);
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("https://sdk.service.example/ws/sdk/generic/v1/feedback/feedbackForm.php?t=tok42"));

		assertTrue(row(m, 1).read && row(m, 2).read && row(m, 3).read && row(m, 4).read);
		assertEquals(4, events().stream().filter("1"::equals).count());
	}

	@Test
	public void webPageClosesRefreshesAndOpensMarketLinks() throws Exception {
		serve(note(1, 2, ", \"url\": \"" + PAGE + "\""));
		af_NotificationsManager m = start();
		af_NotificationsWall wall = openWall(m);
		click(m, 1);
		WebView wv = wall.notificationsView.wv;
		af_NotificationsWall.JavaScriptInterface js = (af_NotificationsWall.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("Android");

		// The page's refresh runs a new poll, which picks up the second row.
		serve(note(1, 2, ", \"url\": \"" + PAGE + "\""), note(2, 1, ""));
		js.refresh();
		idle();
		assertEquals(2, m.getAdapter().getCount());

		// A market link is handled outside the WebView: true is returned and an Intent is started.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", nextStarted().getDataString());

		// The first close goes back to the list and the second closes the wall.
		js.close();
		idle();
		assertEquals(0, wall.notificationsView.vs.getDisplayedChild());
		assertTrue(wall.isShowing());
		js.close();
		idle();
		assertFalse(wall.isShowing());
	}

	@Test
	public void closingTheWallReportsTheEvents() throws Exception {
		af_NotificationsManager m = start();
		af_NotificationsWall wall = openWall(m);
		// Building each row's view records it as shown with event 3, since both rows are unread.
		m.getAdapter().getView(0, null, null);
		m.getAdapter().getView(1, null, null);
		wall.notificationsView.tv_close.performClick();
		idle();
		assertFalse(wall.isShowing());
		assertEquals(1, server.events.size());
		String report = server.events.get(0);
		// One report carries both shown rows and event 4. Afterwards the stored events and the
		// printables are empty.
		assertTrue(report, report.contains("{\"id\":2,\"event\":3}") && report.contains("{\"id\":1,\"event\":3}"));
		assertTrue(report, report.contains("\"event\":4"));
		assertEquals(0, events().size());
		assertTrue(m.getAdapter().getPrintables().isEmpty());
	}

	@Test
	public void dictionaryFromTheServerIsUsedFromTheNextStart() throws Exception {
		start();
		assertEquals("View", af_lang.getInstance(activity).getLocalizedString("VIEW"));
		// The dictionary fetched by this start applies only after af_lang is made again, so VIEW
		// reads View before and Open after. reset clears the named static field.
		reset("tools.af_lang", "instance");
		af_lang.init(activity);
		assertEquals("Open", af_lang.getInstance(activity).getLocalizedString("VIEW"));
	}

	@Test
	public void remoteImageShowsOnceLoadedThenComesFromTheCache() throws Exception {
		start();
		String url = "http://static-assets.example/sdk/android/icon_news.png";
		ImageView first = new ImageView(activity);
		first.setVisibility(View.GONE);
		// The view starts GONE and turns visible when the handler gets the bitmap.
		af_ImageLoader.start(url, first, false, false);
		waitFor(() -> first.getVisibility() == View.VISIBLE);
		assertTrue(first.getDrawable() instanceof BitmapDrawable);

		// With the server stopped, the second load can only get its bitmap from the cache. The
		// finally block restarts the server for the base class's later steps.
		server.stop();
		try {
			ImageView second = new ImageView(activity);
			af_ImageLoader.start(url, second, false, false);
			waitFor(() -> second.getDrawable() != null);
		} finally {
			startServer();
		}
	}

	@Test
	public void poweredByLogoShowsOnceLoadedAndOpensTheVendorPage() throws Exception {
		af_NotificationsWall wall = openWall(start());
		// The logo is the first child of the wall's second child, and its drawable sits at
		// position 2, the right.
		TextView logo = (TextView) ((ViewGroup) wall.notificationsView.getChildAt(1)).getChildAt(0);
		waitFor(() -> logo.getVisibility() == View.VISIBLE);
		assertNotNull(logo.getCompoundDrawables()[2]);
		logo.performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the prompt opens the vendor page and records event 16.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://vendor-home.example/fromsdk", nextStarted().getDataString());
		assertTrue(events().contains("16"));
	}

	@Test
	public void bubbleDrawsItsCountOrAnExclamationMark() {
		af_bubble bubble = new af_bubble(activity, 24, 0xff000000);
		List<String> drawn = new ArrayList<String>();
		// drawText records each text instead of drawing it, so the test sees what the bubble
		// draws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		// "7" is drawn as is, while "12" is drawn as "!".
		bubble.setString("7");
		bubble.draw(canvas);
		bubble.setString("12");
		bubble.draw(canvas);
		assertEquals(List.of("7", "!"), drawn);
	}
}
