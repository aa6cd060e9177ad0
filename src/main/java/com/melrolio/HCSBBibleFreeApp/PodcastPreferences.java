/*
 * Shows the podcast settings screen, hosting PodcastPreferencesFragment under a toolbar with an up
 * button, and gives other code a static way to read the chosen play mode.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity 
{
    protected Toolbar toolbar;

	/**
	 * Reads the DEFAULT_PLAY_MODE key, the same key the fragment's list preference uses, from the
	 * default preferences, falling back to STREAM when it is unset. The stored value must be a
	 * PlayMode constant name, or valueOf throws IllegalArgumentException.
	 */
	public static PlayMode readPlayMode(Context context)
	{
		PlayMode playMode = PlayMode.STREAM;
		
    	SharedPreferences sharedPreferences = 
        		PreferenceManager.getDefaultSharedPreferences(context);
    	if ( sharedPreferences != null ) {
    		String playModeName = sharedPreferences.getString(
    				"DEFAULT_PLAY_MODE", 
    				PlayMode.STREAM.name());
    		playMode = PlayMode.valueOf(playModeName);
    	}
    	
    	return playMode;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.podcast_preferences_layout);
	    
	    // Uses replace rather than add, so any fragment already in the container is removed and
	    // only one fragment is shown.
	    getSupportFragmentManager()
	    	.beginTransaction()
	    	.replace(R.id.podcast_pref_content, 
	    			new PodcastPreferencesFragment()).commit();
	    
    	toolbar = (Toolbar)findViewById(R.id.toolbar);
        if ( toolbar != null ) {
        	setSupportActionBar(toolbar);
        }
    
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
        	actionBar.show();
        	actionBar.setDisplayShowCustomEnabled(false);
        	
            actionBar.setDisplayShowTitleEnabled(true);
            
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes the screen rather than opening a parent activity.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    }
	
    @Override
    public void onStop() 
    {
    	super.onStop();
        // AdLoader is notified each time this screen stops.
        AdLoader.onActivityStop(this);
    }
}
