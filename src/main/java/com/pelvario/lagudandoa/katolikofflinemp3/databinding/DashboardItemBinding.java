/*
 * Inflates dashboard_item without attaching it and keeps typed references to its three views. The
 * constructor looks each one up by id once, so holders reuse the fields instead of searching
 * again. inflate is the only way in, because the constructor is private.
 */
package com.pelvario.lagudandoa.katolikofflinemp3.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvario.lagudandoa.katolikofflinemp3.R;

/** The binding of res/layout/dashboard_item.xml, written by hand in place of the generated one. */
public class DashboardItemBinding extends ViewDataBinding {

    public final View itemRoot;

    public final ImageView itemImage;

    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        itemRoot = root.findViewById(R.id.item_root);
        // A cast fails while the binding is built if the layout gives this id to another view
        // type.
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, false));
    }
}
