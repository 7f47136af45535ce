/*
 * Gives every screen the same start-up order: onCreate first calls the subclass's setContentView()
 * hook and only then looks up R.id.toolbar, so any subclass whose isToolbarEnabled() returns true
 * must put that toolbar in the layout it sets. Subclasses answer the abstract queries about title,
 * type, parents and toolbar, and may override the empty ad and swatch hooks. Every receiver a
 * subclass registers with the two-argument call passes through the registerReceiver override here.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: it sets the screen's layout through the setContentView() hook, then its
 * toolbar, and declares the hooks that the screens fill in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The toolbar of the screen's app bar, null when the screen has the toolbar disabled. */
    protected Toolbar toolbarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay before the toolbar lookup below; until a layout is set, findViewById finds
        // nothing and toolbarView would be null.
        setContentView();
        if (isToolbarEnabled()) {
            toolbarView = (Toolbar) findViewById(R.id.toolbar);
            // Once installed as the support action bar, this toolbar receives setTitle and the
            // options menu.
            setSupportActionBar(toolbarView);
        }
    }

    /**
     * The screens listen only to the app's own services, so their receivers are not exported (as
     * AudioCacheService registers its own); from Android 14 a receiver must say which it is.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        // Below that SDK level the two-argument overload is used unchanged.
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(int resId) {
        // setTitle writes to the support action bar when onCreate installed one.
        setTitle(resId);
    }

    /** Ends a screen's options menu; the screens pass false, the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the ads may load; ads are not rebuilt, so nothing calls it yet. */
    public void onDelayedAdLoad() {
    }

    /** Called with the colours of the toolbar's image swatch (-1 for none) once they are known. */
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
    }

    /** Sets the screen's layout, which holds the app bar with R.id.toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Tells whether the app's theme is of the given style, the one whose screens lead up to a parent. */
    public static class ParentChecker {

        /**
         * An exact, case-sensitive comparison with the theme_style string; a null style throws
         * NullPointerException.
         */
        public boolean isReachable(Context context, String style) {
            return style.equals(context.getString(R.string.theme_style));
        }
    }
}
