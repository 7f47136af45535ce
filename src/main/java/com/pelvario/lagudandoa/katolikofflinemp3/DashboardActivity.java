/*
 * Sets up a grid screen. onCreate records whether activity transitions are on, picks a span count
 * from the screen width and the limits for the current orientation, then attaches a
 * GridLayoutManager and the subclass's adapter to the recycler. Subclasses supply every layout,
 * decoration, background and flag value through the abstract getters. onCreate itself reads only
 * the span getters and createAdapter.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

/**
 * A screen of items in a grid (R.id.recycler of its layout), from the adapter that the dashboard
 * creates. The grid has as many spans as the screen width holds of the minimum span size, within
 * the minimum spans and the maximum spans of the orientation.
 */
public abstract class DashboardActivity extends AndromoActivity {

    /** True when the window runs activity transitions. */
    protected boolean transitionsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, after the window is set up by super.onCreate; a later change to the window's
        // features is not reflected here.
        transitionsEnabled = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        Configuration configuration = getResources().getConfiguration();
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The width divided by the minimum span size is truncated, capped by maxSpans and then
        // raised to at least the minimum span count. For example, 411 dp wide with a 160 dp
        // minimum size gives 2; a maximum of 3 keeps 2, and a minimum of 1 keeps 2. Because
        // Math.max is outermost, the minimum wins if it exceeds maxSpans.
        int spans = Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (configuration.screenWidthDp / getLayoutMinSpanSize())));

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is set before the adapter because DashboardAdapter casts it to
        // GridLayoutManager to size each new item.
        recycler.setLayoutManager(new GridLayoutManager(this, spans));
        recycler.setAdapter(createAdapter());
    }

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMinSpans();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();
}
