package com.dalvodex.platnum2;

import android.content.Context;

/** The app's name, as its manifest label gives it. */
public final class AppColors {
    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int resolveAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string nameRes, or the app's label when nameRes is not a resource (0 or -1). */
    public static String getAppName(Context context, int nameRes) {
        if (nameRes > 0) {
            return context.getString(nameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
