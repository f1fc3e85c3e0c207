package com.garlevel.abdulwadood.hanif;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: a build without an ad network. It loads no ad; the container
 * stays empty and hidden.
 */
public class AdLoader {

    /** Global ad initialisation, from the application's onCreate. */
    public static void load() {
    }

    /** Loads an ad into the container, which may be null. */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    /** Resets the ad state when a screen restarts. */
    public static void refresh() {
    }
}
