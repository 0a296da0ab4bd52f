/*
 * Static helpers for the TV app: an ad consent check, per-channel favorite flags and positions
 * kept in two SharedPreferences files, a log tag builder, and extraction of text, image source or
 * link from jsoup elements. Each favorite read or write catches any exception and logs it; reads
 * then fall back to false or -1, and writes are skipped.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.ump.UserMessagingPlatform;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class AppUtils {
    //----------------------------------------------------------------------------------------------
    private static final String TAG = AppUtils.buildTag(AppUtils.class);
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // Xét xem đã hỏi quảng cáo với người dùng chưa
    public static boolean canRequestAds(Context context) {
        // The answer comes from consent state the UMP SDK already holds; nothing here requests or
        // updates it.
        return UserMessagingPlatform.getConsentInformation(context).canRequestAds();
    }

    // channel key -> favorite index
    public static int getFavoriteIndex(Context context, Channel channel) {
        try {
            // Positions live in FAVORITES_INDEX, apart from the FAVORITES_PREF flags, so both
            // files hold entries under the same channel key.
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FAVORITES_INDEX", Context.MODE_PRIVATE);
            return prefs.getInt(channel.getKey(), -1);
        }
        catch (Exception e) {
            Log.e(TAG, "getTVStationFavoriteIndex: exception = " + e.toString());
        }
        // -1 means no saved position, whether none was stored or the read failed.
        return -1;
    }

    public static String extractElementText(Element item, String selector) {
        String text;
        // For <a class="btn btn-small" href="x">Watch</a> the first "\"> ends the opening tag and
        // the last "</ starts the closing one, giving "Watch".
        if (selector.equals("btn btn-small")) { // take the text between the first "\">" and the last "</" of the markup
            text = item.toString();
            // Adding 2 skips the matched quote and bracket, so the slice starts at the first
            // character of the content.
            int lower = text.indexOf("\">") + 2;
            int upper = text.lastIndexOf("</");
            return text.substring(lower, upper).trim();
        }
        else {
            Elements posts = item.select(selector);
            text = "";
            // With no match the empty string set above is returned.
            if (posts != null&& posts.size() > 0) {
                switch (selector) {
                    case "img":
                        text = posts.select("img").first().attr("src");
                        break;
                    case "a":
                        // abs:href makes jsoup resolve the link against the element's base URI, so
                        // a relative href such as /live comes back as a full URL.
                        text = posts.select("a").first().attr("abs:href");
                        break;
                    default:
                        // Any other selector yields the text of the first match only.
                        text = posts.get(0).text();
                        break;
                }
            }
        }
        return text;
    }

    //--- FAVORITES ------------------------------------------------------------------------------
    public static boolean isFavorite(Context context, Channel channel) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FAVORITES_PREF", Context.MODE_PRIVATE);
            // Missing keys read as false, so a channel never marked is not a favorite.
            return prefs.getBoolean(channel.getKey(), false);
        }
        catch (Exception e) {
            Log.e(TAG, "isTVStationFavorite: exception = " + e);
        }
        return false;
    }

    public static boolean getLastModeWasFavorites(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("FAVORITES_PREF", Context.MODE_PRIVATE);
            // Shares the file with the per-channel flags, under its own fixed key.
            return prefs.getBoolean("LAST_MODE_WAS_FAVORITES", false);
        }
        catch (Exception e) {
            Log.e(TAG, "getLastModeWasFavorites: exception = " + e);
        }
        return false;
    }

    public static String buildTag(Class cls) {
        // For TvSwipeCallback this gives "TV_TvSwipeCallback", 18 characters, kept whole; longer
        // results are cut to their first 23 characters.
        String str = "TV_" + cls.getSimpleName();
        int length = str.length();
        if (length > 23) {
            str = str.substring(0, 23);
        }
        return str;
    }

    public static void setLastModeWasFavorites(Context context, boolean lastModeWasFavorites) {
        try {
            SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("FAVORITES_PREF", Context.MODE_PRIVATE).edit();
            edit.putBoolean("LAST_MODE_WAS_FAVORITES", lastModeWasFavorites);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // no success result comes back here.
            edit.apply();
        }
        catch (Exception e) {
            Log.e(TAG, "setLastModeWasFavorites: exception = " + e);
        }
    }

    // channel key -> true/false
    public static void setFavorite(Context context, Channel channel, boolean isFavorite) {
        try {
            SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("FAVORITES_PREF", Context.MODE_PRIVATE).edit();
            // Storing false keeps the key in the file rather than removing it.
            edit.putBoolean(channel.getKey(), isFavorite);
            edit.apply();
        }
        catch (Exception e) {
            Log.e(TAG, "setTVStationFavorite: exception = " + e);
        }
    }

    // channel key -> favorite index
    public static void setFavoriteIndex(Context context, Channel channel, int index) {
        try {
            SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("FAVORITES_INDEX", Context.MODE_PRIVATE).edit();
            // The index is stored as given, with no check against positions already saved for
            // other channels.
            edit.putInt(channel.getKey(), index);
            edit.apply();
        }
        catch (Exception e) {
            Log.e(TAG, "setTVStationFavoriteIndex: exception = " + e.toString());
        }
    }
}
