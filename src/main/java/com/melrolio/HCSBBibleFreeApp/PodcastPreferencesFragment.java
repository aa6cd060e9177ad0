/*
 * Inflates the podcast preference screen and keeps each list preference's summary showing its
 * current choice, refreshing it when a value changes while the screen is visible.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
							implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePref;

	@Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Inflate the preference screen and bind it to the preference manager.
        addPreferencesFromResource(R.xml.podcast_preferences);
        
        // Kept so onResume can show the play mode's current entry as its summary.
        this.playModePref = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }
	
    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences sharedPreferences = 
        		PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
        	sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // getEntry returns null when the stored value matches none of the entries, so the list
        // must hold a value from its entry values here.
        playModePref.setSummary(playModePref.getEntry().toString());
        SharedPreferences sharedPreferences = 
        		PreferenceManager.getDefaultSharedPreferences(getActivity());
        if ( sharedPreferences != null ) {
        	// The listener is registered in onResume and removed in onPause, so summaries update
        	// only while the fragment is in the foreground.
        	sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // This doesn't refresh every preference.
        Preference pref = findPreference(key);
        // Preferences of other kinds keep their summary; a key with no preference on this screen
        // gives null, which fails the instanceof test.
        if ( pref instanceof ListPreference ) {
        	pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
