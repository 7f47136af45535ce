/*
 * DashboardAdapter calls getItemBindingUtils for every item it binds; getClassNamesArray takes a
 * Context to produce its names.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;

/** What a dashboard gives its adapter: how items bind, and the classes its items open. */
public interface ItemSelectionCallback {

    ItemBindingUtils getItemBindingUtils();

    String[] getClassNamesArray(Context context);
}
