package com.mivorio.dev547329.app584078;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's content view through the no-arg
 * setContentView() hook and installs the layout's toolbar as the action bar, with an Up arrow when
 * a parent screen from getParentClassNamesArray() exists. After the screen's own onCreate it hands
 * the toolbar colours to onToolbarSwatchReady, and some time later it calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after creation onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity has a parent screen to go Up to: one of its
     * getParentClassNamesArray() names is an activity class that exists. The variant tag is not
     * used.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        public boolean isReachable(Activity activity, String variant) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    /** Sets the screen's layout, which holds the toolbar (R.id.toolbar). */
    protected abstract void setContentView();

    /** Fully-qualified class names of the screens Up leads to; the first one found is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself; the base colours nothing. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is created with the toolbar's background and text colours; -1 stands
     * for a colour that is not known, and the screen then takes its own.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Runs some time after creation, so a screen can load its ads late. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        this.handler.postDelayed(this.delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now. No toolbar swatch is computed.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the screen's onCreateOptionsMenu(Menu), which has already inflated and trimmed its
     * items; the base adds none. True shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return true;
    }

    /** Handles Up (android.R.id.home) by going to the parent screen; other items are not handled here. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Screens' receivers hear only this app's broadcasts, so they are registered as not exported where the platform asks. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not in this build: try the next name.
            }
        }
        return null;
    }
}
