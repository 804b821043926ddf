/*
 * Checks two screen helpers under Robolectric: TimeFormatter turning millisecond positions into
 * m:ss or h:mm:ss text, and BlinkController running a callback on the main looper between start
 * and stop.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timeFormatterFormatsPositions() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        // 9999 ms is cut down to 9 s rather than rounded up to 0:10.
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("12:05", TimeFormatter.format(725000));
        // 3723000 ms is 1 h 2 min 3 s, which adds the hour field.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinkControllerTogglesOnTheMainLooperUntilStopped() {
        final int[] ticks = new int[1];
        final Thread[] thread = new Thread[1];
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
                thread[0] = Thread.currentThread();
            }
        });
        // A stop before any start and a second start still give three ticks in 1.5 s, so neither
        // one adds a schedule nor breaks it.
        blinker.stop();
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks[0]);
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks[0]);
    }
}
