package com.melrolio.HCSBBibleFreeApp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout through the
 * setContentView() hook, then makes the layout's support Toolbar (R.id.toolbar) the action bar,
 * with an Up arrow when a parent screen is reachable. Banner ads are requested through
 * onDelayedAdLoad() shortly after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay between onCreate and the onDelayedAdLoad() call, so the ad request never slows down
     * the first layout of the screen.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    boolean showUp = isParentReachable();
                    actionBar.setDisplayHomeAsUpEnabled(showUp);
                    actionBar.setHomeButtonEnabled(showUp);
                }
            }
        }

        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Shows the string as the title of the toolbar (and of the window).
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu(Menu) after it has inflated its own items with
     * the inflater. The result is the value onCreateOptionsMenu(Menu) returns: showMenu decides
     * whether the menu is displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /**
     * Called on the main thread a moment after onCreate. Subclasses load their banner here; the
     * base screen has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up (the toolbar's home arrow) goes to the parent screen when one is reachable: a detail
     * screen returns to the list that opened it, any other screen opens the first reachable
     * class of getParentClassNamesArray().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parentClassName = ParentChecker.findParentClassName(this);
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the screen's layout with setContentView(int). Called from onCreate before the
     * toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Called when a colour swatch for the toolbar is known. -1 means no swatch (and, for the text
     * colour, the theme colour). No palette is computed, so nothing calls it: the screens apply
     * their theme colours themselves.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * True for a screen that shows one item of a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the layout's toolbar is to be used as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when Up can take the user to a parent screen. The screens answer through
     * ParentChecker.isReachable.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names of the screens that can be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours the window (status bar) itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Kind of screen, for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Title of the screen, for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Checks whether the parent activity is reachable: one of the classes the screen names in
     * getParentClassNamesArray(), other than the screen itself, is an activity of this app.
     */
    public static class ParentChecker {

        /**
         * The navigation style whose Up affordance is the support toolbar's home arrow.
         */
        static final String STYLE_MATERIAL = "material";

        /**
         * With the "material" style, Up is the toolbar's home arrow, so the screen needs its
         * toolbar and a parent activity declared in the manifest. Other styles have no Up
         * affordance in this app.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (activity == null || !STYLE_MATERIAL.equals(style) || !activity.isToolbarEnabled()) {
                return false;
            }
            return findParentClassName(activity) != null;
        }

        /**
         * Returns the first class of getParentClassNamesArray() that is not the activity itself
         * and is declared as an activity of this package, or null.
         */
        static String findParentClassName(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            String ownName = activity.getClass().getName();
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                if (className == null || className.length() == 0 || className.equals(ownName)) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }
}
