/*
 * Settings screen loaded from R.xml.preferences. It registers itself on the screen's
 * SharedPreferences in onCreate and unregisters in onDestroy, so changes are acted on only while
 * this activity exists. Keys other than the sync mode and the update frequency are ignored.
 */
package com.selrivik.easy.rss.reader;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. A change of sync mode or update frequency restarts the alarm in "auto" mode
 * and clears it otherwise.
 */
public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_syncMode") || key.equals("pref_updateFreq")) {
			// A missing pref_syncMode counts as "auto", so the alarm is restarted until the user
			// chooses another mode.
			if (prefs.getString("pref_syncMode", "auto").equals("auto"))
				ReaderBootstrap.restartAlarm(getApplicationContext());
			else
				ReaderBootstrap.clearAlarm(getApplicationContext());
		}
	}
}
