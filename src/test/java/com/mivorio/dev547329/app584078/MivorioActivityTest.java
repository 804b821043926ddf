/*
 * Tests MivorioActivity's shared toolbar, Up navigation, swatch callback and delayed ad hook by
 * launching a small Screen subclass through Robolectric. Screen answers the base class's hooks
 * with fixed values and records the callbacks it receives. It reads its parent class names from a
 * static field, so each test sets that field before building the activity.
 */
package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** Through a minimal screen, as no real screen is in the build yet. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric constructs the activity itself, and start assigns it before
         * building. An empty array means no parents; null falls back to the resource array.
         */
        static String[] parents = new String[0];
        /**
         * Checks whether a listed parent exists; isParentReachable below relies on it.
         */
        final MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
        boolean created;
        int[] swatch;
        int adLoads;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio125868_activity_title);
            // super.onCreate must already have called the setContentView hook below, since the
            // recycler from audio_main is expected here.
            assertNotNull(findViewById(R.id.recycler));
            created = true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return helper.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            // Fails if the base class delivers the swatch before this subclass's onCreate has
            // finished.
            assertTrue(created);
            swatch = new int[] {color, textColor};
        }

        @Override
        public void onDelayedAdLoad() {
            // Counted so that the first test can see the base class call it once, and only after
            // the main looper advances.
            adLoads++;
        }
    }

    private Screen start(String[] parents) {
        // Must be set before buildActivity, because the parents decide the Up arrow during setup.
        Screen.parents = parents;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void installsTheToolbarAndRunsTheSwatchHookAfterOnCreate() {
        Screen screen = start(null);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Audio 125868", toolbar.getTitle().toString());
        // Both colours arrive as -1 in this setup, and the hook has already run by the time setup
        // returns.
        assertEquals(-1, screen.swatch[0]);
        assertEquals(-1, screen.swatch[1]);
        // No parent screen: no Up arrow, and home is left unhandled.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertEquals(0, screen.adLoads);
        // Nothing loads during setup; five seconds of main-looper time runs the delayed load
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upLeadsToTheFirstParentThatExists() {
        // A single class name that cannot be resolved leaves no reachable parent.
        assertFalse(start(new String[] {"no.such.Screen"}).isParentReachable());

        // The unresolvable first name is skipped, and the next one, a real class, becomes the Up
        // target.
        Screen screen = start(new String[] {"no.such.Screen", Activity.class.getName()});
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(home));
        assertEquals(Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Going up both starts the parent and finishes this screen.
        assertTrue(screen.isFinishing());
    }
}
