package com.melrolio.HCSBBibleFreeApp;

import android.app.Activity;
import android.content.Intent;

/**
 * STAND-IN for the app's ad service listener: this build shows no ads. It holds the intent of
 * the screen to open once the ad step has ended, and AdLoader ends that step at once.
 */
public class AdIntentListener {

    private final Activity activity;
    private final Intent intent;

    public AdIntentListener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Called by AdLoader when the ad step is over: starts the intent from the activity.
     */
    public void onAdFinished() {
        activity.startActivity(intent);
    }
}
