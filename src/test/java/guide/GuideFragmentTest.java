/*
 * Checks the channel grid's favourites through MainActivity: starring channels, reopening in
 * favourites mode, reordering and removing by drag and swipe, and the message shown when loading
 * fails. Each test starts GuideServer first. Within a test, each new activity reads the favourites
 * and mode that the earlier steps saved. channels(), name() and tapStar() wait through Waits.until
 * for rows or a snackbar before anything is asserted.
 */
package guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.tv.AppUtils;
import app.tv.TvSwipeCallback;

import com.zenmedor.tvguide.MainActivity;
import com.zenmedor.tvguide.R;
import com.zenmedor.tvguide.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class GuideFragmentTest {
    @Before
    public void startServer() throws Exception {
        GuideServer.start();
    }

    private static RecyclerView channels(MainActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for exactly count bound rows. With count 0 the wait is met by any empty list.
        Waits.until(() -> list.getChildCount() == count);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    private static void tapStar(MainActivity activity, RecyclerView list, int position, String snackbar) {
        ImageButton star = list.getChildAt(position).findViewById(R.id.favorite);
        star.performClick();
        // The snackbar text shows that the star's change was handled, and matching it exactly
        // tells an add from a remove.
        Waits.until(() -> activity.findViewById(R.id.snackbar_text) != null
                && snackbar.equals(((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString()));
    }

    @Test
    public void favouritesFollowTheStarAndKeepTheirOrder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = channels(activity, 2);
        tapStar(activity, grid, 1, "US Movie One added to favourites");
        // After the add, the star's drawable must be created from R.drawable.star_on.
        assertEquals(R.drawable.star_on, shadowOf(((ImageButton) grid.getChildAt(1).findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());
        tapStar(activity, grid, 0, "US News 24 added to favourites");

        // The last mode is the one the next start opens: favourites, listed in saved order.
        AppUtils.setLastModeWasFavorites(activity, true);
        // A newly built activity, not a recreate, so the list comes from the saved mode and
        // favourites.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favourites = channels(activity, 2);
        // US News 24, starred second, is asserted first in the favourites list.
        assertEquals("US News 24", name(favourites, 0));
        GuideFragment fragment = (GuideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragments);
        // The callback is driven directly instead of through a touch gesture.
        TvSwipeCallback drag = new TvSwipeCallback(fragment);
        RecyclerView.ViewHolder first = favourites.getChildViewHolder(favourites.getChildAt(0));
        // In favourites, rows may be dragged up or down and swiped either way.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END), drag.getMovementFlags(favourites, first));
        // Moving row 0 onto row 1 must be accepted, and the next start shows the swapped order was
        // saved.
        assertTrue(drag.onMove(favourites, first, favourites.getChildViewHolder(favourites.getChildAt(1))));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        favourites = channels(activity, 2);
        assertEquals("US Movie One", name(favourites, 0));
        assertEquals("US News 24", name(favourites, 1));
        fragment = (GuideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragments);
        // Swiping the first favourite to START removes it and leaves one row. The last one is then
        // unstarred with its star button.
        new TvSwipeCallback(fragment).onSwiped(favourites.getChildViewHolder(favourites.getChildAt(0)), ItemTouchHelper.START);
        tapStar(activity, channels(activity, 1), 0, "US News 24 removed from favourites");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no favourites left, the list is empty yet no message shows, and favourites is still
        // the mode the next start opens.
        channels(activity, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
        assertTrue(AppUtils.getLastModeWasFavorites(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void failedLoadIsShown() throws Exception {
        // Points the proxy at port 1 so the guide requests cannot reach the server. Each test's
        // GuideServer.start() sets the port again.
        System.setProperty("http.proxyPort", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Waits.until(() -> activity.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals("The guide could not be loaded.", ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }
}
