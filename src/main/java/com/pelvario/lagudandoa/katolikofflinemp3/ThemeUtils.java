package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads themes and their attributes. */
public class ThemeUtils {

    /** The theme that the manifest gives the named activity; an empty theme when it names none. */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        Resources.Theme theme = context.getResources().newTheme();
        try {
            theme.applyStyle(context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource(), true);
        } catch (PackageManager.NameNotFoundException e) {
            // Not an activity of the manifest.
        }
        return theme;
    }

    /** The resource that the theme's attribute points to, 0 when it has none. */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
