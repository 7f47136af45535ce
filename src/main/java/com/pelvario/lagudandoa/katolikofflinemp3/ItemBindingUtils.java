/*
 * DefaultItemBindingUtils implements it by setting the title text as given.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.widget.TextView;

/** Puts an item's data into the views of its binding. */
public interface ItemBindingUtils {

    void bindTitle(TextView view, String title);
}
