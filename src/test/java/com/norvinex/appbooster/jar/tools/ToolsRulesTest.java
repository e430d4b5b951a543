/*
 * Tests the tools package directly, without going through the manager: JSON parsing and defaults,
 * list merging, database filtering and updates, the two-level image cache, ordering, localization,
 * config change detection and URL handling. The tests assert expected behaviour instead of reading
 * the classes, so each assertion states a rule that those classes must keep. parse is the usual
 * way to build notifications. It turns note() strings into a real af_List and borrows the shared
 * database only for that call.
 */
package com.norvinex.appbooster.jar.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.norvinex.appbooster.jar.SdkTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules and error paths that the jobs rest on, in the tools package.
 */
public class ToolsRulesTest extends SdkTestBase {
	final Context c = RuntimeEnvironment.getApplication();

	/**
	 * The list is closed with "}", so the JSON holds only "notifications". release sits in finally
	 * so that a parse that throws, as in the missing-field test, still frees the database.
	 */
	af_List parse(String... notifications) throws JSONException {
		af_db db = af_db.getDBSync(c);
		try {
			return new af_JSONNotifications(list(notifications) + "}").getNotifications(c, db);
		} finally {
			af_db.release();
		}
	}

	@Test
	public void jsonDefaultsForSponsoredAndGoOut() throws Exception {
		// Read by index: a type-6 note with no flag is sponsored, "sponsored": 1 gives false and 2
		// gives true. A type-10 note goes out only with "action": "url", and "more": 1 stops a
		// type-1 note from going out. The loop assumes all six come back in order.
		af_List ns = parse(note(1, 6, ""), note(2, 1, ", \"sponsored\": 1"), note(3, 1, ", \"sponsored\": 2"),
				note(4, 10, ""), note(5, 10, ", \"action\": \"url\""), note(6, 1, ", \"more\": 1"));
		boolean[] sponsored = {true, false, true, false, false, false};
		boolean[] goOut = {true, true, true, false, true, false};
		for (int i = 0; i < ns.size(); i++) {
			assertEquals("sponsored " + ns.get(i).id, sponsored[i], ns.get(i).sponsored);
			assertEquals("goOut " + ns.get(i).id, goOut[i], ns.get(i).goOut);
		}
		assertEquals("Promoted", ns.get(0).sponsoredLabel);
	}

	@Test
	public void jsonMissingRequiredFieldThrowsAndInstalledAppsAreSkipped() throws Exception {
		// Only "title" is missing here, and that alone is expected to make parsing throw.
		assertThrows(JSONException.class, () -> parse("{\"id\": 1, \"type\": 1, \"content\": \"C\"}"));

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		// The note naming the installed package is expected to be dropped, and the event "7" is
		// expected to be logged in af_events.
		shadowOf(c.getPackageManager()).installPackage(installed);
		af_List ns = parse(note(1, 1, ", \"packageName\": \"com.example.installed\""), note(2, 1, ", \"packageName\": \"com.example.other\""));
		assertEquals(1, ns.size());
		assertEquals(Integer.valueOf(2), ns.get(0).id);
		assertTrue(events().contains("7"));
	}

	@Test
	public void typeLimitsAreSavedAndReusedWhenAbsent() throws Exception {
		// With no setTypeLimits and nothing saved yet, every type has limit -1.
		assertEquals(-1, new af_JSONNotifications("{}").getTypeLimits(c).getMaxForType(6));
		// The entry for type 2 has no "max", so its limit is -1. The next call, on JSON with no
		// key at all, must still return the saved limit of 1 for type 6.
		af_ListTypeLimits limits = new af_JSONNotifications("{\"setTypeLimits\": [{\"id\": 6, \"max\": 1}, {\"id\": 2}]}").getTypeLimits(c);
		assertEquals(1, limits.getMaxForType(6));
		assertEquals(-1, limits.getMaxForType(2));
		assertEquals(1, new af_JSONNotifications("{}").getTypeLimits(c).getMaxForType(6));
	}

	@Test
	public void listsMergeById() throws Exception {
		// stored holds id 1 (type 1, marked read) and id 2 (type 2). incoming holds a new version
		// of id 1 with title "new", plus id 3 of type 1.
		af_List stored = parse(note(1, 1, ""), note(2, 2, ""));
		stored.get(0).read = true;
		af_List incoming = parse("{\"id\": 1, \"type\": 1, \"title\": \"new\", \"content\": \"C\"}", note(3, 1, ""));

		// af_ArrayList groups by type, so get(1) is the type-1 list. After addAll, id 1 takes the
		// incoming title but keeps read, id 3 is appended, which makes 2 entries, and type 2 is
		// untouched.
		af_ArrayList byType = new af_ArrayList(stored);
		byType.addAll(incoming);
		assertEquals(2, byType.get(1).size());
		assertEquals("new", byType.get(1).get(0).title);
		assertTrue(byType.get(1).get(0).read);
		assertEquals(1, byType.get(2).size());

		af_List plain = parse(note(1, 1, ""));
		plain.get(0).read = true;
		// A plain af_List merges the same way: id 1 is replaced in place and keeps read, and id 3
		// is added, giving 2 entries.
		plain.addAll(incoming);
		assertEquals(2, plain.size());
		assertEquals("new", plain.get(0).title);
		assertTrue(plain.get(0).read);
	}

	@Test
	public void dbDropsExpiredAndUnreadableRowsSinksReadOnesAndUpdatesById() throws Exception {
		// Of the three rows, only id 2 is expected to be read back. Id 1 has expiration_date 1000,
		// and id 3 has metadata that is not JSON.
		af_List ns = parse(note(1, 1, ", \"expiration_date\": 1000"), note(2, 1, ""), note(3, 1, ""));
		ns.get(2).metadata = "{ not json";
		af_db db = af_db.getDBSync(c);
		try {
			db.updateBatch(new af_ArrayList(ns));
			af_List stored = db.getNotifications(c, false);
			assertEquals(1, stored.size());
			af_Notification n = stored.get(0);
			assertEquals(Integer.valueOf(2), n.id);

			// A row marked read is expected to come back with priority 999.
			db.setRead(n);
			n = db.getNotifications(c, false).get(0);
			assertTrue(n.read);
			assertEquals(999, n.priority);

			// Updating an existing id replaces that row instead of adding another. It takes
			// priority 5 and read false from the update.
			n.priority = 5;
			n.read = false;
			af_List one = new af_List();
			one.add(n);
			db.updateBatch(new af_ArrayList(one));
			stored = db.getNotifications(c, false);
			assertEquals(1, stored.size());
			assertEquals(5, stored.get(0).priority);
			assertFalse(stored.get(0).read);
		} finally {
			af_db.release();
		}
	}

	@Test
	public void imageCacheDiskHitFillsMemoryAndExpiresAfterItsTtl() throws Exception {
		String url = "http://static-assets.example/sdk/android/read.png";
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The entry is added through one instance, so the next instance starts with empty memory
		// and can find it only on disk. The disk hit then fills memory.
		new af_ImageCache(c).add(url, png.toByteArray(), b);

		af_ImageCache cache = new af_ImageCache(c);
		assertNull(cache.getFromMEM(url));
		assertNotNull(cache.getFromDisk(url));
		assertNotNull(cache.getFromMEM(url));

		// The disk file is named by the Base64 of the URL's bytes under cacheDir/imgs. Setting its
		// date 25 hours back is expected to make getFromDisk return null.
		File f = new File(c.getCacheDir(), "imgs/" + af_Base64.encodeBytes(url.getBytes()));
		assertTrue(f.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		assertNull(new af_ImageCache(c).getFromDisk(url));
	}

	@Test
	public void imageCacheKeepsEveryEntryAddedFromThePoolThreadsAtOnce() throws Exception {
		final af_ImageCache cache = new af_ImageCache(c);
		cache.DiskCacheRoot = null;
		Thread[] pool = new Thread[8];
		for (int t = 0; t < pool.length; t++) {
			// 8 threads each add 5000 distinct URLs, 40000 in all, so a smaller size means some
			// concurrent adds were lost.
			final int from = t * 5000;
			pool[t] = new Thread(() -> {
				for (int i = from; i < from + 5000; i++)
					cache.add("http://static-assets.example/" + i, null, null);
			});
			pool[t].start();
		}
		for (Thread t : pool)
			t.join();
		assertEquals(40000, cache.cache.size());
	}

	@Test
	public void notificationsOfEqualPriorityAndDateCompareEqualAndAMissingDateCountsAsZero() {
		af_Notification a = new af_Notification(), b = new af_Notification();
		// Two fresh notifications compare equal. Once b has release_date 5 and a has none, a
		// counts as 0 and sorts after b. Giving a the same date makes them equal again.
		assertEquals(0, a.compareTo(b));
		b.release_date = 5L;
		assertTrue(a.compareTo(b) > 0 && b.compareTo(a) < 0);
		a.release_date = 5L;
		assertEquals(0, a.compareTo(b));
		assertEquals(0, a.compareTo(a));
	}

	@Test
	public void langDefaultsPerLocaleAndCachedDictionaryWins() throws Exception {
		// The singleton is reset between locales because getInstance would otherwise keep the
		// dictionary built for the earlier locale.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Voir", af_lang.getInstance(c).getLocalizedString("VIEW"));
		reset("tools.af_lang", "instance");
		Locale.setDefault(Locale.US);
		assertEquals("View", af_lang.getInstance(c).getLocalizedString("VIEW"));

		reset("tools.af_lang", "instance");
		// A dictionary saved in filesDir for en-us overrides VIEW after init. CLOSE, which is
		// absent from that file, still falls back to the built-in "Close".
		FileWriter w = new FileWriter(new File(c.getFilesDir(), "af_lang_en-us.json"));
		w.write("{\"SDK\": {\"VIEW\": \"Look\"}}");
		w.close();
		af_lang.init(c);
		assertEquals("Look", af_lang.getInstance(c).getLocalizedString("VIEW"));
		assertEquals("Close", af_lang.getInstance(c).getLocalizedString("CLOSE"));
	}

	@Test
	public void deviceConfigNeedsAnUpdateOnlyWhenItChanged() {
		// With no saved config, any config needs an update. After saveConfig, only a different
		// string needs one.
		assertTrue(af_DeviceConfiguration.needUpdate(c, "{\"a\":1}"));
		af_DeviceConfiguration.saveConfig(c, "{\"a\":1}");
		assertFalse(af_DeviceConfiguration.needUpdate(c, "{\"a\":1}"));
		assertTrue(af_DeviceConfiguration.needUpdate(c, "{\"a\":2}"));
	}

	@Test
	public void networkFillsTheUrlAndGivesNullOnFailure() throws Exception {
		// start() runs init with TOKEN, which gives [SDKTOKEN] its value. ANDROID_ID is set so
		// that [DID] becomes dev7.
		start();
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "dev7");
		assertNull(af_Network.tweakUrl(c, null, null, 0));
		assertEquals("http://x.example/?t=tok42&did=dev7", af_Network.tweakUrl(c, "http://x.example/?t=[SDKTOKEN]&did=[DID]", null, 0));
		// These requests get a 404 from the server, and both calls are expected to give null. A
		// page that exists comes back as the same URL.
		assertNull(af_Network.getRequest("http://sdk.service.example/nothing/here"));
		assertNull(af_Network.getapps(c, "http://static-assets.example/sdk/android/missing.png"));
		assertEquals("http://sdk.service.example/pages/welcome.html", af_Network.getapps(c, "http://sdk.service.example/pages/welcome.html"));
	}
}
