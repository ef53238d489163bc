// Stand-in for the ad service (content ads), which is not rebuilt: it shows no ad, so the screens'
// contentAdLayout stays as the layout has it (hidden).
package com.dalvodex.platnum2;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    /** Would show a content ad in container (which may be null); shows none. */
    public static void showContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void onActivityRestart() {
    }
}
