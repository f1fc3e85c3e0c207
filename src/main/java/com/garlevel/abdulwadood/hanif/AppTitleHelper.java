package com.garlevel.abdulwadood.hanif;

import android.content.Context;

/** The app's title, for share texts. */
public class AppTitleHelper {

    /** The string resource of the app's title. */
    public static int getAppNameRes(Context context) {
        return R.string.app_name;
    }

    public static String getTitle(Context context, int titleRes) {
        return context.getString(titleRes > 0 ? titleRes : R.string.app_name);
    }
}
