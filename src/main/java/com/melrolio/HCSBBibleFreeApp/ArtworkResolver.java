package com.melrolio.HCSBBibleFreeApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Finds a podcast screen's artwork: the icon the manifest gives the screen's activity (or, if it
 * has none, the app), and the name that goes with it, the activity's (or app's) label.
 */
public final class ArtworkResolver {

    private ArtworkResolver() {
    }

    /**
     * The artwork resource id of the screen the context is, or -1 when there is none.
     */
    public static int getArtResId(Context context) {
        return getArtResId(context, context.getClass().getName());
    }

    /**
     * The artwork resource id of the activity with that class name, or -1 when it is not an
     * activity of this app or neither it nor the app has an icon.
     */
    public static int getArtResId(Context context, String screenClassName) {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, screenClassName), 0);
            int iconResId = info.getIconResource();
            return (iconResId != 0) ? iconResId : -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The display name of the artwork: the label of the activity whose own icon it is, else the
     * app's label. Never null.
     */
    public static String getArtName(Context context, int artResId) {
        PackageManager packageManager = context.getPackageManager();
        if (artResId > 0) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo.activities != null) {
                    for (ActivityInfo activity : packageInfo.activities) {
                        if (activity.icon == artResId) {
                            return String.valueOf(activity.loadLabel(packageManager));
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app label.
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
    }
}
