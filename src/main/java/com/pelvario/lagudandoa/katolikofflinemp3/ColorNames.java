/*
 * randomIndex picks an index from 0 to length-1 of R.array.color_names for getColorName to use.
 * Both methods reload the array on every call, and an empty array makes nextInt throw.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;

import java.util.Random;

/**
 * Names of colours (R.array.color_names), the word a share text falls back on when there is no
 * track to name.
 */
public final class ColorNames {
    public static int randomIndex(Context context) {
        return new Random().nextInt(context.getResources().getStringArray(R.array.color_names).length);
    }

    public static String getColorName(Context context, int index) {
        return context.getResources().getStringArray(R.array.color_names)[index];
    }
}
