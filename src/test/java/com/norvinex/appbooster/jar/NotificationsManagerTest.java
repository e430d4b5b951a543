/*
 * Checks the manager against served answers: unread counts with and without sponsored rows, the
 * newest unread title, allRead and the read button. It also checks that type caps apply after
 * sorting and that a failed poll keeps the shown list. serve, serveJson, note, list, start, idle
 * and activity come from SdkTestBase.
 */
package com.norvinex.appbooster.jar;

import static org.junit.Assert.*;

import android.webkit.WebView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The manager's counts, type caps, order, and a failed poll.
 */
public class NotificationsManagerTest extends SdkTestBase {

	/**
	 * Reads ids straight from the manager's ns, in display order.
	 */
	List<Integer> shownIds(af_NotificationsManager m) {
		List<Integer> ids = new ArrayList<Integer>();
		for (af_Notification n : m.ns)
			ids.add(n.id);
		return ids;
	}

	@Test
	public void countsLeaveSponsoredOutOfTheNonpubCountAndAllReadEnablesTheButtonOnlyWhileUnread() throws Exception {
		// Four rows, only the third marked sponsored. The widget is registered after init and
		// still gets the counts, because reload runs again when the poll ends.
		serve(note(1, 1, ""), note(2, 6, ""), note(3, 1, ", \"sponsored\": 2"), note(4, 1, ""));
		af_NotificationsManager.init(activity, TOKEN);
		final int[] counts = new int[2];
		af_NotificationsManager.getInstance().addNotificationsWidget(new af_NotificationsManager.af_NotificationsWidget() {
			public void setUnreadCount(int fullCount, int nonpubCount) {
				counts[0] = fullCount;
				counts[1] = nonpubCount;
			}
			public void hide() {}
			public void show(boolean forced) {}
		});
		idle();
		af_NotificationsManager m = af_NotificationsManager.getInstance();
		// The full count of 4 and the nonpub count of 2 are what this answer must produce.
		assertArrayEquals(new int[] {4, 2}, counts);
		assertEquals("T4", m.getLastTitle());
		TextView read = new TextView(activity);
		m.setNotificationsWallReadButton(read);
		assertTrue(read.isEnabled());

		assertTrue(m.allRead());
		assertArrayEquals(new int[] {0, 0}, counts);
		assertFalse(read.isEnabled());
		assertNull(m.getLastTitle());
		// A second allRead finds nothing unread and returns false.
		assertFalse(m.allRead());
	}

	@Test
	public void eachTypeIsCutToItsMaxAfterOrderingByPriorityThenNewest() throws Exception {
		serveJson(list(note(1, 1, ", \"priority\": 1"), note(2, 1, ""), note(3, 1, ""), note(4, 6, ""), note(5, 6, ""), note(6, 2, ", \"priority\": 3"))
				+ ", \"setTypeLimits\": [{\"id\": 6, \"max\": 1}, {\"id\": 1, \"min\": 1}]}");
		// Row 1 (priority 1) comes first and row 6 (priority 3) last. Of type 6, row 5 comes
		// before row 4, and the max of 1 drops row 4.
		assertEquals(List.of(1, 5, 3, 2, 6), shownIds(start()));
	}

	@Test
	public void failedPollLeavesTheShownListAsItWas() throws Exception {
		af_NotificationsManager m = start();
		// The next poll fails to parse, so onPostExecute skips reload and ns keeps rows 2 and 1
		// from start.
		serveJson("{ not json");
		af_NotificationsManager.refresh(new WebView(activity));
		idle();
		assertEquals(List.of(2, 1), shownIds(m));
	}
}
