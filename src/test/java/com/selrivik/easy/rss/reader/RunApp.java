/*
 * Boots the app as the launcher would: it resolves the launch intent, starts MainActivity, then
 * starts the first activity that MainActivity asked for. It prints that screen's title and the
 * text of every row of its lista ListView. Each row is flattened by collecting its TextViews
 * depth-first and joining the non-empty texts with two spaces.
 */
package com.selrivik.easy.rss.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Starts the app as the launcher does and prints its first screen (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Expects MainActivity to start another activity during setup; if it does not, next is
		// null and the following line fails.
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + screen.getTitle() + " ==");
		ListView lista = (ListView) screen.findViewById(R.id.lista);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			System.out.println(texts(lista.getAdapter().getView(i, null, lista)));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The intent carries only the class name, so the class is loaded by that name and
			// cast.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				// Only non-empty texts are joined, so a row such as "Title", "" and "3" prints as
				// "Title  3".
				if (!t.isEmpty()) s += (s.isEmpty() ? "" : "  ") + t;
			}
		}
		return s;
	}
}
