/*
 * Static helpers. Both market checks answer false and the alternate URL is null.
 * extractPackageName reads the id parameter of a store sub-link, and openMarketLink starts a view
 * intent, falling back to a second link.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store links. This build is for Google Play: no Amazon or alternate market. */
public class MarketUtils {

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isAlternateMarket() {
        return false;
    }

    /** No alternate market: no URL. */
    public static String getAlternateMarketUrl(Context context, String subLink) {
        return null;
    }

    /** The id= value of a sub-link such as "details?id=PACKAGE", or "" when it has none. */
    public static String extractPackageName(String subLink) {
        // The scheme prefix makes Uri parse the sub-link as hierarchical so that its query can be
        // read; for example, "details?id=a.b" gives "a.b".
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** Opens the link with ACTION_VIEW, or the fallback URL when no app takes the link. */
    public static void openMarketLink(Context context, String link, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, link));
        } catch (ActivityNotFoundException e) {
            // If no app handles the fallback URL either, this second call's
            // ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting an activity from a context that is not an Activity requires a new task, which
        // this flag supplies.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
