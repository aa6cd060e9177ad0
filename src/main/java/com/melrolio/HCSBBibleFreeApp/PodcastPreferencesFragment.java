package com.melrolio.HCSBBibleFreeApp;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and, while it is resumed, refreshes list preferences whenever a
 * stored value changes.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
							implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePref;

	@Override
    public final void a()
    {
        if (this.a == null) {
        	throw new RuntimeException(
    				"This should be called after super.onCreate.");
        }

        // Inflate the preference screen and bind it to the preference manager.
        final PreferenceScreen newScreen =
        		this.a.a(
        				d_3, b());
        final PreferenceManager prefManager = this.a;
        boolean result = false;
        if (newScreen != prefManager.c) {
            if (prefManager.c != null) {
                prefManager.c.l();
            }
            prefManager.c = newScreen;
            result = true;
        }
        if (result && newScreen != null) {
            this.b = true;
            if (this.c && !e.hasMessages(1)) {
            	e.obtainMessage(1).sendToTarget();
            }
        }
        
        // The key matches the one PodcastPreferences.readPlayMode reads.
        this.playModePref = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }
	
    @Override
    public void onPause()
    {
        // Unregistered while paused. onResume refreshes the play mode preference and registers the
        // listener again.
        super.onPause();
        SharedPreferences pref62 = 
        		PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref62 != null) {
        	pref62.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playModePref.a((CharSequence) playModePref.f().toString());
        SharedPreferences pref62 = 
        		PreferenceManager.getDefaultSharedPreferences(getActivity());
        if ( pref62 != null ) {
        	pref62.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // This doesn't refresh every preference.
        Preference pref = null;
        pref = a(key);
        // Only ListPreference entries are refreshed. A key not on this screen gives null, which
        // fails instanceof and is skipped.
        if ( pref instanceof ListPreference ) {
        	pref.a(((ListPreference) pref).f());
        }
    }
}
