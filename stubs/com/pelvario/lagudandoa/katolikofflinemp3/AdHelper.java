/*
 * Both calls return at once, without touching the activity or the layout.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens reach through AdHelper. Ads are not rebuilt: banners
 * stay empty.
 */
public class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
