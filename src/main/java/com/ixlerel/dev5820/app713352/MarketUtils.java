/*
 * Chooses how store links are built and opened. market and customMarketLink are shared static
 * settings that every caller reads. getCustomMarketLink pulls the app id out of a sublink with
 * extractAppId and formats it into the custom link. openLink starts a view intent built by
 * viewIntent, falls back to a second url, and finally shows a toast.
 */
package com.ixlerel.dev5820.app713352;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Which store the app links to, and opening those links.
 */
public final class MarketUtils {

    public static final int GOOGLE_PLAY = 0;
    public static final int AMAZON = 1;
    public static final int CUSTOM = 2;

    /**
     * The store the links go to; GOOGLE_PLAY unless the build sets another.
     */
    public static int market = GOOGLE_PLAY;
    /**
     * The custom store's link, a format whose %s takes the app id. Empty when there is none.
     */
    public static String customMarketLink = "";

    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        return market == AMAZON;
    }

    public static boolean isCustomMarket() {
        return market == CUSTOM;
    }

    /**
     * The value of the id parameter of a sublink such as "details?id=com.example.app", or "" when
     * the sublink has none.
     */
    public static String extractAppId(String sublink) {
        if (sublink == null) {
            return "";
        }
        // With no '?', query is -1 and the whole sublink is searched, so "id=com.example.app"
        // still gives "com.example.app".
        final int query = sublink.indexOf('?');
        for (final String parameter : sublink.substring(query + 1).split("&")) {
            // The first id parameter wins; e.g. "details?hl=en&id=a&id=b" gives "a".
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return "";
    }

    /**
     * The custom store's link for the sublink's app id, or "" when no custom link is set or the
     * sublink names no app.
     */
    public static String getCustomMarketLink(Context context, String sublink) {
        final String id = extractAppId(sublink);
        // Formatting is skipped without a link or an id, so an empty id never fills the %s.
        if (customMarketLink == null || customMarketLink.length() == 0 || id.length() == 0) {
            return "";
        }
        return String.format(customMarketLink, id);
    }

    /**
     * Views the uri; when no app handles it, views the fallback url instead. When that fails too
     * the user is told so.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        final Intent intent = viewIntent(context, uri);
        // When no app handles the uri, e.g. no store app is installed, the fallback url is used
        // without trying the first one.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // Fall back to the url below
            }
        }
        try {
            // The fallback gets the same new-task rule through viewIntent.
            context.startActivity(viewIntent(context, fallbackUrl));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Outside an activity the view starts in a new task.
     */
    private static Intent viewIntent(Context context, String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context, such as the application or a
            // service, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
