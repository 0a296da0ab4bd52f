/*
 * until() alternates idling the main looper by 20 ms of simulated time with 20 ms of real sleep,
 * and checks the condition after each idle. It fails after 500 rounds, about 10 seconds.
 */
package com.zenmedor.tvguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until the guide's background loads have reached the screen.
 */
public final class Waits {
    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time to post results that the next idle
                // can run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
