/*
 * Runs the guides against the stub guide server with Robolectric's application context. The
 * helpers turn the guides' asynchronous callbacks into CompletableFutures that the tests wait on,
 * with failure recorded as null. The tests cover the base and French scrapers end to end, the day
 * named in listing URLs, on-air timing across time zones, failure reporting, and the choice of
 * guide from the package name.
 */
package app.tvguide.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import app.tv.Channel;
import app.tv.TvShow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        GuideServer.start();
    }

    /**
     * A callback that never comes fails the test with a TimeoutException after ten seconds instead
     * of hanging.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static ArrayList<Channel> stations(TvGuideProvider guide) throws Exception {
        CompletableFuture<ArrayList<Channel>> result = new CompletableFuture<>();
        guide.getStations(new TvGuideProvider.StationsCallback() {
            @Override
            public void onSuccess(ArrayList<Channel> stations) {
                result.complete(stations);
            }

            @Override
            public void onFailure() {
                result.complete(null);
            }
        });
        return await(result);
    }

    /** The shows, then the index of the one on air as last element; null on failure. */
    private static List<Object> shows(TvGuideProvider guide, String url, boolean link) throws Exception {
        CompletableFuture<List<Object>> result = new CompletableFuture<>();
        guide.fetchShows(url, link, new TvGuideProvider.ShowsCallback() {
            @Override
            public void onSuccess(ArrayList<TvShow> shows, int currentShowIndex) {
                // The index is appended after the shows, so the size is the show count plus one.
                List<Object> all = new ArrayList<>(shows);
                all.add(currentShowIndex);
                result.complete(all);
            }

            @Override
            public void onFailure() {
                result.complete(null);
            }
        });
        return await(result);
    }

    private static TvShow withInfo(TvGuideProvider guide, TvShow show) throws Exception {
        CompletableFuture<TvShow> result = new CompletableFuture<>();
        // Passes position 3 and yields null if any other position comes back, so the position must
        // be handed through unchanged.
        guide.loadShowInfo(show, 3, (loaded, position) -> result.complete(position == 3 ? loaded : null));
        return await(result);
    }

    /**
     * Checks that only the show at the recorded index is on air. The bound of size minus 2 leaves
     * out the last show, which has no next programme: with 5 shows and the index, size is 6 and
     * shows 0 to 3 are checked.
     */
    private static void assertOnAir(List<Object> shows) {
        int index = (Integer) shows.get(shows.size() - 1);
        for (int i = 0; i < shows.size() - 2; i++) {
            assertEquals("show " + i, i == index, ((TvShow) shows.get(i)).isOnAir());
        }
    }

    @Test
    public void baseGuideListsChannelsShowsAndDetails() throws Exception {
        TvGuideBase guide = new TvGuideBase(app);
        // Index 1 is the second channel of the stub Australian JSON.
        Channel movies = stations(guide).get(1);
        assertEquals("Australian Movie One", movies.getName());
        assertEquals("http://tvdata.example/tv/movies", movies.getKey());

        // Six elements: five shows plus the on-air index.
        List<Object> today = shows(guide, guide.buildGuideUrl(movies, 0, Calendar.getInstance()), true);
        assertEquals(6, today.size());
        assertOnAir(today);
        TvShow first = (TvShow) today.get(0);
        assertEquals("Midnight Movie", first.getTitle());
        assertEquals("00:00", first.getStartTime());
        assertEquals("A late thriller.", first.getHtmlDescription().toString().trim());

        // The detail comes from the programme page's p and the extra lines from its dd elements.
        TvShow info = withInfo(guide, first);
        assertEquals("A feature film shown in full, with a short break.", info.getDetail());
        assertEquals(List.of("Rated PG", "Audio described"), info.getExtraInfo());

        CompletableFuture<Channel> current = new CompletableFuture<>();
        // loadCurrentShow calls back only when something is on air, so the stub day needs an
        // on-air show or the await times out; its title must match the show at today's index,
        // element 5.
        guide.loadCurrentShow(movies, 1, (channel, position) -> current.complete(channel));
        assertEquals(((TvShow) today.get((Integer) today.get(5))).getTitle(), await(current).getCurrentShow().getTitle());
    }

    @Test
    public void franceGuideScrapesItsOwnPages() throws Exception {
        TvGuideFrance guide = new TvGuideFrance(app);
        Channel tf1 = stations(guide).get(0);
        assertEquals("TF1", tf1.getName());

        // Monday is fetched without linking, so its index is -1.
        List<Object> monday = shows(guide, guide.buildGuideUrl(tf1, 1, Calendar.getInstance()), false);
        assertEquals("Nuit du lundi", ((TvShow) monday.get(0)).getTitle());
        assertEquals(-1, monday.get(monday.size() - 1));

        // The 07h00 row lacks its short description and is skipped.
        List<Object> today = shows(guide, guide.buildGuideUrl(tf1, 0, Calendar.getInstance()), true);
        // Five elements: the four shows kept plus the index.
        assertEquals(5, today.size());
        assertOnAir(today);
        TvShow night = (TvShow) today.get(0);
        assertEquals("00:00", night.getStartTime());
        assertEquals("http://tvdata.example/fr/p/journal", night.getLink());

        TvShow info = withInfo(guide, night);
        assertEquals("Information\nLes titres de l'actualité, en France et dans le monde.", info.getDetail());
        assertEquals("Sous-titres", info.getExtraInfo().get(0).toString());

        CompletableFuture<Channel> current = new CompletableFuture<>();
        guide.loadCurrentShow(tf1, 0, (channel, position) -> current.complete(channel));
        assertTrue(await(current).getCurrentShow().isOnAir());
    }

    @Test
    public void baseGuideUrlNamesTheDay() {
        Channel news = new Channel("http://tvdata.example/tv/news", "News", "");
        // 9 December 2026 is a Wednesday, in the default time zone.
        Calendar wednesday = new GregorianCalendar(2026, Calendar.DECEMBER, 9);
        TvGuideBase guide = new TvGuideBase(app);
        // Shift 0 keeps the day. Shift 1 is Monday, dayOfWeek 2: (2 - 4 + 7) % 7 = 5 days on, the
        // 14th. Shift 3 is Wednesday itself, 0 days on; shift 7 is Sunday, dayOfWeek 1: (1 - 4 +
        // 7) % 7 = 4 days on, the 13th.
        assertEquals("http://tvdata.example/tv/news?date=2026-12-09", guide.buildGuideUrl(news, 0, wednesday));
        assertEquals("http://tvdata.example/tv/news?date=2026-12-14", guide.buildGuideUrl(news, 1, wednesday));
        assertEquals("http://tvdata.example/tv/news?date=2026-12-09", guide.buildGuideUrl(news, 3, wednesday));
        assertEquals("http://tvdata.example/tv/news?date=2026-12-13", guide.buildGuideUrl(news, 7, wednesday));
    }

    @Test
    public void onAirFollowsTheLocalDay() {
        // The default zone is restored in finally, so the other tests don't run in the shifted
        // zone.
        TimeZone zone = TimeZone.getDefault();
        // A zone whose date differs from GMT's now: 14 hours east from noon GMT, else 12 west.
        boolean afternoon = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) >= 12;
        TimeZone.setDefault(TimeZone.getTimeZone(afternoon ? "Etc/GMT-14" : "Etc/GMT+12"));
        try {
            // A show from 00:00 to 23:59 covers almost the whole local day, so it is on air if the
            // local date is used, and its progress must stay within 0 to 100.
            TvShow day = new TvShow("Day", "00:00", "", "");
            day.setNextProgram(new TvShow("Close", "23:59", "", ""));
            assertTrue(day.isOnAir());
            assertTrue(day.getProgress() >= 0 && day.getProgress() <= 100);
        } finally {
            TimeZone.setDefault(zone);
        }
        // Two shows starting at the same minute make a zero-length slot, whose progress must come
        // out as 0.
        TvShow first = new TvShow("First", "20:00", "", "");
        first.setNextProgram(new TvShow("Same start", "20:00", "", ""));
        assertEquals(0, first.getProgress());
    }

    @Test
    public void failuresAreReported() throws Exception {
        // Anonymous subclasses keep the base scraper but point it at stub JSON files.
        TvGuideBase noChannels = new TvGuideBase(app) {
            @Override
            public String getGuideUrl() {
                return "http://tvdata.example/radio/no-channels.json";
            }
        };
        assertNull(stations(noChannels));
        TvGuideBase noLink = new TvGuideBase(app) {
            @Override
            public String getGuideUrl() {
                return "http://tvdata.example/radio/no-link.json";
            }
        };
        // A channel lacking its link fails the load, and the next call loads again.
        assertNull(stations(noLink));
        assertNull(stations(noLink));
        TvGuideBase guide = new TvGuideBase(app);
        // Each of these URLs must end in onFailure, not in an empty success.
        assertNull(shows(guide, "http://tvdata.example/tv/missing?date=2026-12-09", true));
        assertNull(shows(guide, "http://tvdata.example/p/news", true));
        assertNull(shows(new TvGuideFrance(app), "http://tvdata.example/fr/missing", true));
    }

    @Test
    public void packageNamePicksTheGuide() {
        // The last package matches no guide, and forCurrentApp must return null for it.
        String[] packages = {"com.zenmedor.tvguideusa", "com.zenmedor.tvguideireland", "com.zenmedor.tvguidefrance",
                "com.zenmedor.tvguideuk", "com.zenmedor.tvguideacanada", "com.zenmedor.tvguideaustralia", "com.example"};
        Class<?>[] guides = {TvGuideUsa.class, TvGuideIreland.class, TvGuideFrance.class, TvGuideUk.class,
                TvGuideCanada.class, TvGuideBase.class, null};
        for (int i = 0; i < packages.length; i++) {
            String name = packages[i];
            // getApplicationContext returns the wrapper itself, so the faked package name is also
            // seen through the application context.
            Context context = new ContextWrapper(app) {
                @Override
                public Context getApplicationContext() {
                    return this;
                }

                @Override
                public String getPackageName() {
                    return name;
                }
            };
            TvGuideProvider guide = TvGuideProvider.forCurrentApp(context);
            // A null guide maps to a null class, so the unknown package is checked with the same
            // assertSame.
            assertSame(name, guides[i], guide == null ? null : guide.getClass());
        }
        assertEquals("http://tvdata.example/radio/tv-guide-ca.json", new TvGuideCanada(app).getGuideUrl());
    }
}
