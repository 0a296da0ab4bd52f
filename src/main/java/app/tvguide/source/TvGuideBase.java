package app.tvguide.source;

import app.http.HttpClient;
import app.tv.AppUtils;
import app.tv.Channel;
import app.tv.TvShow;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Australian guide, and the base of the guides that differ from it only in their guide JSON.
 * A channel's link is its listing page, which takes the day as ?date=yyyy-MM-dd: one li a
 * programme, with its start in time, its title in b, its description in p and the link of its own
 * page in a. A programme's page holds its detail in p and its extra lines in dd.
 */
public class TvGuideBase extends TvGuideProvider {

    private static final String logTag = AppUtils.buildTag(TvGuideBase.class);

    public TvGuideBase(Context context) {
        super(context);
    }

    @Override
    public String getGuideUrl() {
        return "http://tvdata.example/radio/tv-guide-au.json";
    }

    private static Document fetch(String url) throws IOException {
        return HttpClient.connect(url).followRedirects(true).userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0").timeout(10000).get();
    }

    @Override
    public String buildGuideUrl(Channel channel, int shift, Calendar calendar) {
        // The calendar is cloned so that the day shift does not move the caller's calendar.
        Calendar day = (Calendar) calendar.clone();
        // Shift 1..7 is the coming Monday..Sunday, today included; 0 is the calendar's own day.
        if (shift >= 1 && shift <= 7) {
            int dayOfWeek = shift % 7 + 1; // Calendar.MONDAY is 2 and Calendar.SUNDAY is 1
            // This is the number of days forward to that weekday, or 0 when it is today. From
            // Wednesday (4), shift 1 gives (2 - 4 + 7) % 7 = 5 days, landing on Monday.
            day.add(Calendar.DAY_OF_MONTH, (dayOfWeek - day.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The date is formatted in the calendar's own zone, so it matches the calendar's fields
        // rather than the device default.
        format.setTimeZone(day.getTimeZone());
        return channel.getLink() + "?date=" + format.format(day.getTime());
    }

    @Override
    public void fetchShows(String url, boolean ableShift, ShowsCallback callback) {
        // Parsing and the callback both run on this new thread, not on the caller's thread.
        new Thread(() -> parseShows(url, callback, ableShift)).start();
    }

    /**
     * When addLink is true, each show is linked to the next one and the first one on air gives
     * currentShowIndex; otherwise it stays -1. A page that can't be fetched or holds no programme
     * calls onFailure.
     */
    private static void parseShows(String url, ShowsCallback callback, boolean addLink) {
        ArrayList<TvShow> tvshows = new ArrayList<>();
        int currentShowIndex = -1;
        Document doc;
        try {
            doc = fetch(url);
        } catch (IOException ioe) {
            Log.e(logTag, "parseShows: exception = " + ioe);
            callback.onFailure();
            return;
        }
        TvShow prev = null;
        for (Element item : doc.select("li")) {
            TvShow current = new TvShow(AppUtils.extractElementText(item, "b"), AppUtils.extractElementText(item, "time"),
                    AppUtils.extractElementText(item, "p"), AppUtils.extractElementText(item, "a"));
            tvshows.add(current);
            if (addLink) {
                if (prev != null) {
                    prev.setNextProgram(current);
                    if (prev.isOnAir() && currentShowIndex == -1) {
                        // prev was added one step before current, so its index is size - 2. Only
                        // shows that have a successor are tested, so the last show never becomes
                        // the current index.
                        currentShowIndex = tvshows.size() - 2;
                    }
                }
                prev = current;
            }
        }
        if (tvshows.isEmpty()) {
            Log.e(logTag, "parseShows: no show in " + url);
            callback.onFailure();
        } else {
            callback.onSuccess(tvshows, currentShowIndex);
        }
    }

    @Override
    public void loadCurrentShow(Channel channel, int position, ShowCallback callback) {
        // Shift 0 gives today's page by the device's clock. Linking is on so that an on-air index
        // is looked for.
        fetchShows(buildGuideUrl(channel, 0, Calendar.getInstance()), true, new ShowsCallback() {
            @Override
            public void onSuccess(ArrayList<TvShow> shows, int currentShowIndex) {
                // Nothing on air gives no callback.
                if (currentShowIndex != -1) {
                    channel.setCurrentShow(shows.get(currentShowIndex));
                    callback.onCurrentShow(channel, position);
                }
            }

            @Override
            public void onFailure() {
                // No callback is made on failure, so the channel keeps whatever current show it
                // had.
                Log.e(logTag, "loadCurrentShow: no listing for " + channel.getName());
            }
        });
    }

    /**
     * Fills in the show's detail and extra lines from its own page, the show's link. On a fetch
     * error no callback is made.
     */
    @Override
    public void loadShowInfo(TvShow tvShow, int position, ShowInfoCallback callback) {
        new Thread(() -> {
            Document doc;
            try {
                doc = fetch(tvShow.getLink());
            } catch (IOException ioe) {
                Log.e(logTag, "loadShowInfo: exception = " + ioe);
                return;
            }
            tvShow.setDetail(AppUtils.extractElementText(doc, "p"));
            tvShow.setExtraInfo(doc.select("dd").eachText());
            // This runs on the background thread, after the show has been changed in place.
            callback.onShowInfo(tvShow, position);
        }).start();
    }
}
