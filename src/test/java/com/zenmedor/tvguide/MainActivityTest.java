package com.zenmedor.tvguide;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GuideServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        GuideServer.start();
    }

    @Test
    public void startsWithTheChannelGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("TV Guide", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.list);
        Waits.until(() -> list.getChildCount() == 2);
        assertEquals("US News 24", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("US Movie One", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }
}
