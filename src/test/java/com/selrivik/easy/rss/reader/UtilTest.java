/*
 * Checks the static helpers directly. These cover conversion between Date and the UTC "yyyy-MM-dd
 * HH:mm:ss" strings stored in SQLite, feed date parsing, the deletion cutoff taken from cache
 * days, the connection type under wifi-only, and ampersand escaping. Only the cutoff and
 * connection tests change shared preferences, and they do so through prefs().
 */
package com.selrivik.easy.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void datesAreStoredAsSortableUtcStrings() {
		// Epoch 0 formats to midnight at its start, so the string is in UTC whatever the local
		// zone. A null Date maps to null.
		assertEquals("1970-01-01 00:00:00", DateUtil.dateToSqliteDateString(new Date(0)));
		assertNull(DateUtil.dateToSqliteDateString(null));
		// 86400000 ms is one day, and null or unreadable strings fall back to epoch 0.
		assertEquals(new Date(86400000L), DateUtil.parseDateString("1970-01-02 00:00:00"));
		assertEquals(new Date(0), DateUtil.parseDateString(null));
		assertEquals(new Date(0), DateUtil.parseDateString("yesterday"));
	}

	@Test
	public void feedDatesAreRead() {
		// The second form has no seconds and an offset of +0100, so 11:00 local time is 10:00 UTC.
		String[] rfc822 = { "Tue, 15 Dec 2026 10:00:00 GMT", "Tue, 15 Dec 2026 11:00 +0100" };
		for (String s : rfc822) {
			assertEquals(s, "2026-12-15 10:00:00", DateUtil.dateToSqliteDateString(DateUtil.parseRfc822DateString(s)));
		}
		// Fractional seconds, a +01:00 offset and surrounding spaces are accepted.
		String[] iso = { "2026-12-15T10:00:00Z", " 2026-12-15T11:00:00.250+01:00 " };
		for (String s : iso) {
			assertEquals(s, "2026-12-15 10:00:00", DateUtil.dateToSqliteDateString(DateUtil.parseIso8601DateString(s)));
		}
		// Each parser returns null for the other format.
		assertNull(DateUtil.parseRfc822DateString("2026-12-15T10:00:00Z"));
		assertNull(DateUtil.parseIso8601DateString("Tue, 15 Dec 2026 10:00:00 GMT"));
	}

	@Test
	public void cutoffFollowsCacheDays() {
		prefs().putString("pref_cacheDays", "3").commit();
		// Three days is 259200000 ms, and the one-minute tolerance covers the time that passes
		// between the two clock reads.
		long esperado = System.currentTimeMillis() - 3 * 86400000L;
		assertTrue(Math.abs(DateUtil.fechaBorrar(context).getTime() - esperado) < 60000);
	}

	@Test
	public void connectionFollowsNetworkAndWifiOnly() {
		// The test runtime's default network is not wifi, so wifi-only turns it into
		// CONNECTION_MOBILE, and hayConexion reports false.
		assertEquals(Constants.CONNECTION_OK, ConnectionUtil.tipoConexion(context));
		prefs().putBoolean("pref_wifiOnly", true).commit();
		assertEquals(Constants.CONNECTION_MOBILE, ConnectionUtil.tipoConexion(context));
		assertFalse(ConnectionUtil.hayConexion(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(Constants.CONNECTION_NONE, ConnectionUtil.tipoConexion(context));
	}

	@Test
	public void bareAmpersandsAreEscaped() {
		// Existing entities such as &amp; and &lt; are kept, while each bare ampersand, including
		// both of "&&", is escaped.
		assertEquals("a &amp; b &amp; c &lt; &amp;&amp;", XmlUtil.escapeAmpXml("a & b &amp; c &lt; &&"));
	}

	private android.content.SharedPreferences.Editor prefs() {
		return context.getSharedPreferences("com.selrivik.easy.rss.reader_preferences", Context.MODE_PRIVATE).edit();
	}
}
