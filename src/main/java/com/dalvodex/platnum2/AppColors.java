package com.dalvodex.platnum2;

import android.content.Context;

/** The app's name, as its manifest label gives it. */
public final class AppColors {
    /** The string resource of the app's label. */
    public static int resolveAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
