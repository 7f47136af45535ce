/*
 * Static helpers that build a theme from an activity's manifest entry, resolve theme attributes to
 * resource ids or colours, and derive a faded colour. Each call obtains and recycles its own
 * TypedArray, so calls share no state.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads themes and their attributes. */
public class ThemeUtils {

    /** The theme that the manifest gives the named activity; an empty theme when it names none. */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        // newTheme starts empty, so when the lookup fails the returned theme has no attributes,
        // and later lookups against it fall back to their defaults.
        Resources.Theme theme = context.getResources().newTheme();
        try {
            // getThemeResource gives the activity's own theme or, when the activity sets none, the
            // application's theme.
            theme.applyStyle(context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource(), true);
        } catch (PackageManager.NameNotFoundException e) {
            // Not an activity of the manifest.
        }
        return theme;
    }

    /** The resource that the theme's attribute points to, 0 when it has none. */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; a resolved value that is not a
        // resource, such as an inline colour, has resourceId 0.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The theme resource that the context's theme attribute points to, 0 when it has none. */
    public static int resolveThemeResId(Context context, int attr) {
        return getResourceId(context.getTheme(), attr);
    }

    /**
     * The returned wrapper applies themeResId over the base context, and inflating views with it
     * gives them that theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the toolbar's themed context. */
    public static int getToolbarTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 applies when the theme defines no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte changes, and the unsigned shift reads it as 0 to 255: an opaque
        // colour with alpha 0.5 gets round(255 × 0.5) = 128, so 0xFF becomes 0x80.
        return (activeColor & 0x00FFFFFF) | (Math.round((activeColor >>> 24) * alpha) << 24);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A missing attribute gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
