/*
 * start() waits on the channel list through Waits.until, using onAirShown as the test. It then
 * lays the whole window out at a fixed 720 by 1280 pixels, walks it with print, and draws it into
 * a bitmap that it writes as a PNG.
 */
package com.zenmedor.tvguide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.GuideServer;

/**
 * The start (README): MainActivity under Robolectric, with the guide host pointed at the stub
 * server. Waits until the channels and their programmes on air have loaded, prints the texts on
 * the screen and saves the window as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        GuideServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        Waits.until(() -> list.getChildCount() > 0 && onAirShown(list));
        View window = activity.getWindow().getDecorView();
        // Measured and laid out by hand at 720x1280 pixels, which is 360x640 dp at xhdpi's factor
        // of 2. That matches the @Config qualifiers, so the bitmap holds the whole window.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        print(window);
        // With NATIVE graphics mode, draw() paints real pixels. The bitmap's size must equal the
        // layout above, or the picture is cropped or padded.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    /**
     * Returns false as soon as any bound row has an empty R.id.show text. Rows without that view
     * are skipped, and an empty list counts as shown, which is why the caller also requires
     * getChildCount() > 0.
     */
    private static boolean onAirShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView show = list.getChildAt(i).findViewById(R.id.show);
            if (show != null && show.length() == 0) {
                return false;
            }
        }
        return true;
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Walks depth-first in child order and leaves out empty texts.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
