/*
 * Scrapes French channel guide pages with Jsoup into TvShow objects. Each public load or fetch
 * method starts a new thread that runs a private static parser, so every callback fires on that
 * worker thread, never on the caller's. The show-list parser and the current-show parser read grid
 * rows the same way. Both link each show to the next with setNextProgram before asking the earlier
 * one whether it is on air, so the final row is never tested. buildGuideUrl derives per-weekday
 * page addresses from a channel link.
 */
package app.tvguide.source;

import app.tv.AppUtils;
import app.tv.Channel;
import app.tv.TvShow;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class TvGuideFrance extends TvGuideProvider {

    private static final String logTag2 = AppUtils.buildTag(TvGuideFrance.class);

    public TvGuideFrance(Context context) {
        super(context);
    }

    @Override
    public String getGuideUrl() {
        // Read by the inherited station loader, which expects a JSON object holding a "programe"
        // array of channels with name, logo and link.
        return "http://tvdata.example/radio/tv-guide-fr.json";
    }


    @Override
    public void loadShowInfo(TvShow tvShow, int position, ShowInfoCallback callback) {
        // Returns at once and the details arrive through the callback from a new thread. Position
        // is handed back unchanged so the caller can tell which item was filled.
        new Thread(() -> parseShowInfo(tvShow, callback, position)).start();
    }

    @Override
    public void loadCurrentShow(Channel channel, int position, ShowCallback callback) {
        new Thread(() -> parseCurrentShow(channel, callback, position)).start();
    }

    @Override
    public String buildGuideUrl(Channel channel, int shift, Calendar calendar) {
        // Drops the link's last character so that each suffix, which ends in its own slash, can be
        // appended: "abc/" with shift 3 becomes "abc-mercredi/". An empty link makes substring
        // throw.
        String url = channel.getLink().substring(0, channel.getLink().length()-1);
        // Shift 1 to 7 picks Monday to Sunday. Any other value, including 0, returns the trimmed
        // link, so "abc/" with shift 0 gives "abc" without its slash.
        return switch (shift) {
            case 1 -> url + "-lundi/";
            case 2 -> url + "-mardi/";
            case 3 -> url + "-mercredi/";
            case 4 -> url + "-jeudi/";
            case 5 -> url + "-vendredi/";
            case 6 -> url + "-samedi/";
            case 7 -> url + "-dimanche/";
            default -> url;
        };
    }

    /**
     * Fetches one grid page and turns each usable row into a TvShow, in page order. With addLink
     * set, it also chains the shows and records the index of the first one found on air. An empty
     * result reports onFailure instead of an empty list, whether there were no rows or every row
     * was skipped.
     */
    private static void parseShows(String station_tvguide_url, ShowsCallback callback, boolean addLink) {
        ArrayList<TvShow> tvshows = new ArrayList<>();
        // Stays -1 unless a linked show tests as on air.
        int currentShowIndex = -1;

        Log.e(logTag2, "getStationTVShows: url = " + station_tvguide_url);

        Element doc = null;
        try {
            // ignoreHttpErrors lets an error page parse like any other, so a bad status only shows
            // up later as zero rows. A network failure or the 10-second timeout lands in the catch
            // and reports onFailure.
            doc = Jsoup.connect(station_tvguide_url).followRedirects(true).ignoreHttpErrors(true).ignoreContentType(true).userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0").timeout(10000).get();
        } catch (IOException ioe) {
            Log.e(logTag2, "IOException = " + ioe);
            callback.onFailure();
            return;
        }

        if (doc != null) {
            Elements items = doc.select("div.bu_tvprogram_grid__line");
            TvShow prev = null;
            for (int k = 0; k < items.size(); k++) {
                // The start time is the first space-separated token of the first grid column, with
                // "h" turned into ":", so "20h50 ..." becomes "20:50".
                String[] date = items.get(k).select("div.grid_col").select("div").get(0).text().split(" ");
                String showHour = date[0];
                showHour = showHour.replace("h", ":");
                String preview = "";
                // The image is optional: any failure leaves preview empty and the row is still
                // kept.
                try {
                    preview = AppUtils.extractElementText(items.get(k).select("img.jImgBroadcast").get(0), "img");
                } catch (Exception ex) {
                    Log.e(logTag2, "getStationTVShows: ex = " + ex);
                }
                // A row lacking the title or the short description is skipped.
                String showTitle;
                String shortDesc;
                try {
                    showTitle = items.get(k).select("span.bu_tvprogram_typo2").get(0).text();
                    shortDesc = items.get(k).select("span.bu_tvprogram_typo4").get(0).text();
                } catch (Exception ex) {
                    Log.e(logTag2, "getStationTVShows: ex = " + ex);
                    continue;
                }
                String desc = "";
                try {
                    desc = items.get(k).select("span.bu_tvprogram_typo5").get(0).text();
                } catch (Exception ex) {
                    Log.e(logTag2, "loadTVShows: ex = " + ex);
                }
                Log.e(logTag2, "getStationTVShows: show = " + showTitle + " hour = " + showHour + " link = " + preview + " shortDescription = " + shortDesc + " desc = " + desc);
                TvShow current = new TvShow(showTitle, showHour, desc, preview);
                tvshows.add(current);
                if (addLink) {
                    // link each show to the next one to find the one on air
                    if (prev != null) {
                        // The link is set before isOnAir is asked, so the earlier show is tested
                        // only once its successor is known.
                        prev.setNextProgram(current);
                        // The -1 test keeps the first match, and later on-air shows do not move
                        // the index.
                        if (prev.isOnAir() && currentShowIndex == -1) {
                            // current is already in the list, so prev sits at size - 2. With rows
                            // A, B, C, B is tested while C is handled, and its index is 3 - 2 = 1.
                            currentShowIndex = tvshows.size() - 2;
                        }
                    }
                    prev = current;
                }
            }
        } else Log.e(logTag2, "loadTVShows: null doc");

        if (tvshows.isEmpty()) {
            Log.e(logTag2, "getStationTVShows: empty shows?");
            callback.onFailure();
        } else {
            // currentShowIndex can still be -1 here, when addLink is off or no show tested as on
            // air.
            callback.onSuccess(tvshows, currentShowIndex);
        }
    }

    /**
     * Fills the show's detail text and extra info from the show's own page, then calls back.
     * ShowInfoCallback has no failure method, so a fetch error or a page without the expected tab
     * returns without any callback.
     */
    private static void parseShowInfo(TvShow tvShow, ShowInfoCallback callback, int position) {
        Element doc;
        try {
            doc = Jsoup.connect(tvShow.getLink()).followRedirects(true).ignoreHttpErrors(true).ignoreContentType(true).userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0").timeout(10000).get();
        } catch (IOException ioe) {
            Log.e(logTag2, "getTVShowInfo: exception = " + ioe);
            return;
        }

        if (doc != null) {
            StringBuilder builder = new StringBuilder("");
            StringBuilder genre = new StringBuilder("");
            Elements elements = null;
            try {
                // selectFirst gives null when the page has no div.tab-pane, so children() throws.
                // The catch leaves elements null and the method returns just below.
                elements = doc.selectFirst("div.tab-pane").children();
            } catch (Exception ex) {
                Log.e(logTag2, "loadTVShowInfo: exception = " + ex);
            }
            if (elements == null) return;
            ArrayList<Spanned> tvinfo = new ArrayList<>();
            // the first child is skipped
            for (int i = 1; i < elements.size(); i++) {
                Element e = elements.get(i);
                Log.e(logTag2, "getTVShowInfo: element = " + e.toString());
                String element = AppUtils.extractElementText(e, "p");
                if (!TextUtils.isEmpty(element)) {
                    builder.append(element).append("\n");
                }
                String element1 = AppUtils.extractElementText(e, "br");
                if (!TextUtils.isEmpty(element1)) {
                    builder.append(element1).append("\n");
                }
                Log.e(logTag2, "loadTVShowInfo: element1 = " + element1);
                String element2 = AppUtils.extractElementText(e, "h5");
                Log.e(logTag2, "loadTVShowInfo: element2 = " + element2);
                // Genre headings are de-duplicated by a substring test on the text gathered so
                // far, so "Film" after "Film policier" is also dropped.
                if (!TextUtils.isEmpty(element2) && !genre.toString().contains(element2)) {
                    genre.append(element2).append("\n");
                }

                // Matches on the element's whole HTML, so that button class anywhere inside it
                // counts. Each match adds one styled entry to the extra info.
                if (e.toString().contains("btn btn-small")) {
                    Spanned cc_info;
                    // The mode flag exists from API 24; older releases use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cc_info = Html.fromHtml(AppUtils.extractElementText(e, "btn btn-small"), Html.FROM_HTML_MODE_COMPACT);
                    } else {
                        cc_info = Html.fromHtml(AppUtils.extractElementText(e, "btn btn-small"));
                    }
                    tvinfo.add(cc_info);
                }
            }
            String new_info = builder.toString().trim();
            String new_genre = genre.toString().trim();
            // Genres lead the detail: "Drame" and "Some text" are joined by a newline into "Drame"
            // above "Some text".
            if (!TextUtils.isEmpty(new_genre)) {
                new_info = new_genre + "\n" + new_info;
            }

            Log.e(logTag2, "getTVShowInfo: new info = " + new_info);
            tvShow.setExtraInfo(tvinfo);
            tvShow.setDetail(new_info);
        } else {
            Log.e(logTag2, "loadTVShowInfo: Null document while retrieving video info");
            return;
        }
        callback.onShowInfo(tvShow, position);
    }

    /**
     * Scans the channel's page for the show on air, sets it on the channel, calls back once and
     * stops reading rows. If the fetch fails or no row tests as on air, no callback is made and
     * the channel is left unchanged.
     */
    private static void parseCurrentShow(Channel channel, ShowCallback callback, int position) {
        Element doc;
        try {
            doc = Jsoup.connect(channel.getLink()).followRedirects(true).ignoreHttpErrors(true).ignoreContentType(true).userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0").timeout(10000).get();
        } catch (IOException ioe) {
            Log.e(logTag2, "getTVStationInfo: IOException = " + ioe);
            return;
        }

        TvShow prev = null;

        if (doc != null) {
            Elements items = doc.select("div.bu_tvprogram_grid__line");
            for (int k = 0; k < items.size(); k++) {
                // Row reading matches parseShows, including skipping rows that lack a title or
                // short description.
                String[] date = items.get(k).select("div.grid_col").select("div").get(0).text().split(" ");
                String showHour = date[0];
                showHour = showHour.replace("h", ":");
                String preview = "";
                try {
                    preview = AppUtils.extractElementText(items.get(k).select("img.jImgBroadcast").get(0), "img");
                } catch (Exception ex) {
                    Log.e(logTag2, "loadTVShows: ex = " + ex.toString());
                }
                String showTitle;
                String shortDesc;
                try {
                    showTitle = items.get(k).select("span.bu_tvprogram_typo2").get(0).text();
                    shortDesc = items.get(k).select("span.bu_tvprogram_typo4").get(0).text();
                } catch (Exception ex) {
                    Log.e(logTag2, "loadTVShows: ex = " + ex.toString());
                    continue;
                }
                String desc = "";
                try {
                    desc = items.get(k).select("span.bu_tvprogram_typo5").get(0).text();
                } catch (Exception ex) {
                    Log.e(logTag2, "loadTVShows: ex = " + ex.toString());
                }
                Log.e(logTag2, "getTVStationInfo: " + showTitle + " hour = " + showHour + " link = " + preview + " shortDescription = " + shortDesc + " desc = " + desc);
                TvShow current = new TvShow(showTitle, showHour, desc, preview);

                if (prev != null) {
                    prev.setNextProgram(current);
                    // Unlike parseShows, the first on-air show ends the scan at once, and later
                    // rows are never parsed.
                    if (prev.isOnAir()) {
                        channel.setCurrentShow(prev);
                        callback.onCurrentShow(channel, position);
                        return;
                    }
                }
                prev = current;
            }
        } else Log.e(logTag2, "loadTVShows: null doc");
    }

    @Override
    public void fetchShows(String url, boolean ableShift, ShowsCallback callback) {
        // ableShift becomes addLink, so the on-air index is worked out only when it is true;
        // otherwise callers get -1.
        new Thread(() -> parseShows(url, callback, ableShift)).start();
    }
}
