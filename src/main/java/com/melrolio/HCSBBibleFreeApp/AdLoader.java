package com.melrolio.HCSBBibleFreeApp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service: this build shows no ads. Banner requests and the lifecycle
 * hooks do nothing, and showInterstitial skips the ad and lets the listener start its intent at
 * once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load a banner into the layout (which may be null). No ad: nothing is added.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would show an interstitial before the listener's screen opens. There is no ad, so the ad
     * step ends immediately and the listener opens its screen now.
     */
    public static void showInterstitial(Activity activity, AdIntentListener listener) {
        listener.onAdFinished();
    }

    /**
     * Would resume ad loading when a screen restarts. No ad: nothing to do.
     */
    public static void onActivityRestart() {
    }

    /**
     * Would pause ad loading when a screen stops. No ad: nothing to do.
     */
    public static void onActivityStop(Activity activity) {
    }
}
