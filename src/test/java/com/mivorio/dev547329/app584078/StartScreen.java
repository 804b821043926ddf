package com.mivorio.dev547329.app584078;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev547329.app584078.stubs.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command (README, "Start"): launches a screen through its launcher intent under
 * Robolectric, with the stub media host as the HTTP proxy, runs the services it starts and prints
 * its title, rows and controls.
 *
 *     mvn -B -q test -Dtest=StartScreen -Dscreen=Audio125868
 *
 * Its launch and runServices are also how the screen tests start a screen and run its services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    private static final Map<String, Service> BOUND = new HashMap<>();

    @Test
    public void start() throws Exception {
        try (Closeable host = MediaHost.startAsProxy()) {
            String name = System.getProperty("screen", "Audio125868");
            Activity screen = launch(Class.forName(StartScreen.class.getPackage().getName() + "." + name).asSubclass(Activity.class)).get();
            // A second on, the first track is playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Title:    " + screen.getTitle());
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
                rows.getAdapter().bindViewHolder(row, i);
                System.out.println((i == 0 ? "Rows:    " : "         ") + describe(row.itemView, ""));
            }
            System.out.println("Controls:" + describe(screen.findViewById(R.id.music_controls), ""));
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            StringBuilder items = new StringBuilder("Menu:    ");
            for (int i = 0; i < menu.size(); i++) {
                items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
            System.out.println(items);
        }
    }

    /** The visible texts and labelled images of a view, in layout order. */
    private static String describe(View view, String out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out += " [" + view.getContentDescription() + "]";
        } else if (view.getId() == R.id.seekbar) {
            out += " [seek]";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out = describe(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Starts the screen through its launcher entry, with the player and cache services ready to
     * be bound, and runs the services it starts.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        BOUND.clear();
        // The host's media engine: every source is a 10 s track that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // The cache is found by the intents it is bound with (by the screen and by the player), the player by any other.
        IBinder cache = bindable(AudioCacheService.class);
        for (Intent intent : new Intent[] { new Intent(app, AudioCacheService.class),
                new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, app, AudioCacheService.class) }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), cache);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), bindable(AudioService.class));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(screen.getName());
        }
        assertTrue(screen.getSimpleName() + " has no launcher entry", listed);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher.setComponent(new ComponentName(app, screen))).setup();
        runServices();
        return controller;
    }

    /** The running instance of a service the screen binds. */
    static <T extends Service> T bound(Class<T> type) {
        return type.cast(BOUND.get(type.getName()));
    }

    private static IBinder bindable(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        BOUND.put(type.getName(), service);
        return service.onBind(null);
    }

    /**
     * Handles every intent started so far, and those they lead to: a bound service gets it on
     * its running instance, any other one on a new instance.
     */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                if (BOUND.containsKey(name)) {
                    // Robolectric lists binds among the started intents: those carry START or no action.
                    if (intent.getAction() != null && !intent.getAction().endsWith(".action.START")) {
                        BOUND.get(name).onStartCommand(intent, 0, 1);
                    }
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
