/*
 * Resolves a class from its name by reflection. An unknown name returns without doing anything,
 * Market259869 is handled by calling runIntent on a new instance, and any other class is started
 * through an explicit intent.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.Activity;
import android.content.Intent;

/** Opens the classes that a dashboard's entries name. */
public class NavigationUtils {

    /**
     * Starts the named activity, or runs the store link Market259869. A class that is not in the
     * app opens nothing.
     */
    public static void openActivity(Activity activity, String className) {
        Class<?> target;
        try {
            target = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }
        if (target == Market259869.class) {
            new Market259869().runIntent(activity);
        } else {
            activity.startActivity(new Intent(activity, target));
        }
    }
}
