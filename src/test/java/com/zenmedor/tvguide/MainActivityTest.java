/*
 * Drives MainActivity under Robolectric against GuideServer and checks its navigation: the start
 * screen's title and channel rows, what each drawer entry does, leaving a channel screen by back
 * or up, recreation, and the update result. Each test begins in start(), which starts GuideServer
 * before the activity is built, so its proxy properties are already set when setup() runs the
 * activity's start. The helpers title(), up(), settle() and pick() share the controller, activity
 * and drawer fields. pick() relies on settle() to finish the drawer's close before it runs the
 * pending fragment transactions.
 */
package com.zenmedor.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.tv.AppUtils;
import app.tv.Channel;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that a test can recreate the activity through the same controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DrawerLayout drawer;

    @Before
    public void start() throws Exception {
        GuideServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        drawer = activity.findViewById(R.id.drawer_layout);
    }

    private String title() {
        // Reads the title off the R.id.toolbar view, and the tests use it to tell which screen is
        // on top.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Taps the toolbar's navigation button: the drawer's icon at the root, else the up arrow. */
    private void up() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child, because the loop does not stop at the first. It relies
        // on the navigation button being the toolbar's only ImageButton.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Lets the drawer's slide run (a frame's draw does this on a device) until it is open or closed. */
    private void settle(boolean open) {
        Waits.until(() -> {
            // Each call moves the slide one step further. Waits.until idles the looper 20 ms
            // between calls, so the animation clock goes forward.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    /** Picks a drawer entry the way a user does: open the drawer, tap, and let it close. */
    private void pick(int id) {
        // Opens without animation (false), so the drawer is open at once and only the close after
        // the tap needs settle().
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle(false);
        // Runs any fragment switch the entry committed, so the new screen is current before the
        // caller asserts.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void startsWithTheChannelGrid() {
        assertEquals("TV Guide", title());
        // The consent update completes during setup(), so ads may already be requested by the time
        // the grid shows.
        assertTrue(AppUtils.canRequestAds(activity));
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for both rows and for the second row's R.id.show text to be filled, so the names
        // read below come from loaded data.
        Waits.until(() -> list.getChildCount() == 2 && ((TextView) list.getChildAt(1).findViewById(R.id.show)).length() > 0);
        assertEquals("US News 24", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("US Movie One", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        pick(R.id.nav_favorites);
        // The favourites mode is checked through the flag AppUtils keeps, not through the views.
        assertTrue(AppUtils.getLastModeWasFavorites(activity));
        pick(R.id.nav_channels);
        assertFalse(AppUtils.getLastModeWasFavorites(activity));

        pick(R.id.nav_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // Only the start of the about message is compared, so the text after the version line may
        // change.
        assertTrue(shadowOf(about).getMessage().toString().startsWith("TV Guide\nVersion: 1.0\n"));

        pick(R.id.nav_rate);
        // getNextStartedActivity() takes intents off the queue in order, so each pick is followed
        // by exactly one read.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.zenmedor.tvguideusa", store.getDataString());

        pick(R.id.nav_contact_us);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Contact goes through a chooser, and the mail intent it wraps is its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Contact: com.zenmedor.tvguideusa", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backAndUpLeaveTheChannelScreen() {
        // Opens the channel screen directly instead of tapping a row, and its title replaces the
        // grid's.
        activity.openChannel(new Channel("http://tvdata.example/tv/news", "US News 24", ""));
        assertEquals("US News 24", title());
        up();
        assertEquals("TV Guide", title());
        // On a channel screen the toolbar button is the up arrow, so tapping it returns to the
        // grid and leaves the drawer closed.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.openChannel(new Channel("http://tvdata.example/tv/news", "US News 24", ""));
        activity.onBackPressed();
        assertEquals("TV Guide", title());
        // Back from a channel screen pops to the grid instead of finishing.
        assertFalse(activity.isFinishing());

        // At the grid, up() opens the drawer and settle(true) lets it open fully. Back is then
        // asserted to finish the activity.
        up();
        settle(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityKeepsOneGuide() {
        activity.openChannel(new Channel("http://tvdata.example/tv/news", "US News 24", ""));
        // recreate() builds a new instance from the saved state, and the field moves to that
        // instance.
        activity = controller.recreate().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The restored state must not add a second guide: one fragment, one back-stack entry, and
        // the grid's title.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("TV Guide", title());
    }

    @Test
    public void refusedUpdateFinishes() {
        // With request code 200, RESULT_OK leaves the activity running and RESULT_CANCELED
        // finishes it.
        activity.onActivityResult(200, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
