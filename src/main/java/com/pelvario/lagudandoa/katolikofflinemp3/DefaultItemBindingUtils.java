/*
 * The plain ItemBindingUtils: bindTitle puts the title into the view unchanged.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.widget.TextView;

public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(TextView view, String title) {
        view.setText(title);
    }
}
