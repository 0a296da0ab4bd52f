/*
 * Checks a channel's schedule screen, opened through MainActivity.openChannel, against the pages
 * GuideServer serves. It covers which row is marked on air today, the details a tapped row shows
 * and how they expand and collapse, and switching the day spinner to another day. screen() opens
 * the channel, runs the pending fragment transaction, and takes the view of the primary navigation
 * fragment. It then waits until the list's adapter holds the expected number of rows. Tests wait
 * again for a given view holder to be bound before they read it.
 */
package guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tv.Channel;
import app.tvguide.source.TvGuideBase;
import app.tvguide.source.TvGuideProvider;
import app.tv.TvShow;

import com.zenmedor.tvguide.MainActivity;
import com.zenmedor.tvguide.R;
import com.zenmedor.tvguide.Waits;
import com.zenmedor.tvguide.common.ExpandableTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import stubs.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class GuideFragmentsTest {
    private static final Channel MOVIES = new Channel("http://tvdata.example/tv/movies", "US Movie One", "");
    private static final Channel NEWS = new Channel("http://tvdata.example/tv/news", "US News 24", "");

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        GuideServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View screen(Channel channel, int rows) {
        activity.openChannel(channel);
        activity.getSupportFragmentManager().executePendingTransactions();
        View screen = activity.getSupportFragmentManager().getPrimaryNavigationFragment().requireView();
        RecyclerView list = screen.findViewById(R.id.list);
        // Counts adapter items, not child views, so rows off screen count too: 5 for MOVIES, 4 or
        // 6 for NEWS.
        Waits.until(() -> list.getAdapter().getItemCount() == rows);
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void todayMarksTheProgrammeOnAir() {
        // -2 means the callback has not run yet. onFailure leaves it at -2, so a failed fetch ends
        // in the wait's timeout.
        int[] onAir = {-2};
        String[] title = new String[1];
        // Asks TvGuideBase directly for the MOVIES listing built from the current Calendar, so the
        // index it treats as on air is known without the test knowing the time of day.
        TvGuideBase guide = new TvGuideBase(activity);
        guide.fetchShows(guide.buildGuideUrl(MOVIES, 0, Calendar.getInstance()), true, new TvGuideProvider.ShowsCallback() {
            @Override
            public void onSuccess(ArrayList<TvShow> shows, int currentShowIndex) {
                title[0] = shows.get(currentShowIndex).getTitle();
                onAir[0] = currentShowIndex;
            }

            @Override
            public void onFailure() {
            }
        });
        Waits.until(() -> onAir[0] != -2);

        RecyclerView list = screen(MOVIES, 5).findViewById(R.id.list);
        // Waits until the on-air row has a bound view holder before reading it.
        Waits.until(() -> list.findViewHolderForAdapterPosition(onAir[0]) != null);
        View row = list.findViewHolderForAdapterPosition(onAir[0]).itemView;
        assertEquals(title[0], text(row, R.id.title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
        // Takes the first row, or the second when the first is on air, because only the on-air row
        // shows its progress.
        View other = list.getChildAt(onAir[0] == 0 ? 1 : 0);
        assertEquals(View.GONE, other.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void tappedProgrammeShowsItsDetails() {
        RecyclerView list = screen(MOVIES, 5).findViewById(R.id.list);
        // Scrolls to the top so that row 0 gets bound, whatever position the screen first showed.
        list.scrollToPosition(0);
        Waits.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The tap reveals the row's detail text, and the wait covers the case where it appears
        // later.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Waits.until(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.detail).getVisibility() == View.VISIBLE);
        ExpandableTextView detail = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.detail);
        assertEquals("A feature film shown in full, with a short break.\nRated PG\nAudio described", detail.getText().toString());

        // Expand, collapse, expand, collapse: each collapse goes back to the two lines' height.
        int[] heights = new int[4];
        for (int i = 0; i < heights.length; i++) {
            // Even rounds expand and odd rounds collapse: i=0 expand, 1 collapse, 2 expand, 3
            // collapse.
            boolean expand = i % 2 == 0;
            detail.performClick();
            Waits.until(() -> detail.isExpanded() == expand);
            // Reads the height from the layout params, as set on the view, not from its measured
            // height.
            heights[i] = detail.getLayoutParams().height;
        }
        // heights[1] below heights[0] shows that collapsing shrinks the text. heights[3] equal to
        // heights[1] shows that a second cycle returns to the same collapsed height.
        assertTrue(heights[1] < heights[0]);
        assertEquals(heights[1], heights[3]);
    }

    @Test
    public void anotherDayListsThatDay() {
        // Today's NEWS listing has 4 rows on a Sunday and 6 on any other day.
        View screen = screen(NEWS, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 4 : 6);
        ((Spinner) screen.findViewById(R.id.day)).setSelection(7);
        RecyclerView list = screen.findViewById(R.id.list);
        // Another day marks nothing on air; on a Sunday, today's list has the same rows.
        Waits.until(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(0) != null
                && !list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progress).isShown());
        assertEquals("Sunday Night Desk", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));
        // A listing that loaded shows no error message.
        assertTrue(screen.findViewById(R.id.message).getVisibility() == View.GONE);
    }
}
