package com.dalvodex.platnum2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the screens: a plain Activity (the app theme derives from an AppCompat theme without an
 * action bar) whose layout, set through the {@link #setContentView()} hook, holds an
 * android.widget.Toolbar with the id toolbar. The toolbar becomes the action bar, with an Up arrow
 * to the parent screen when that screen can be reached.
 */
public abstract class AndromoActivity extends Activity {
    private static final long AD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of the parent screens named by {@link #getParentClassNamesArray()} is an
     * activity of this app, so that Up can go there.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParentClassName() != null;
        }
    }

    /** Sets the screen's layout, which holds the toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // The toolbar's colours reach the screen once its onCreate has built the views they
        // colour: its background and its title text colour, which its (themed) context gives.
        final int color = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
        final int titleTextColor = toolbar != null ? ThemeHelper.getPrimaryTextColor(toolbar.getContext()) : -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!getHandleCustomWindowColor()) {
                    getWindow().setStatusBarColor(color);
                }
                onToolbarSwatchReady(color, titleTextColor);
            }
        });
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the screen colours the window itself; otherwise the status bar takes the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Class names of the parent screens, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called with the toolbar colour and its title text colour; -1 means no value. */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    /** Called a moment after onCreate, when the content ad may load. */
    public void onDelayedAdLoad() {
    }

    /** The base adds no menu items of its own, whatever addBaseItems asks. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                Intent up = new Intent().setClassName(this, findParentClassName());
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    private String findParentClassName() {
        for (String name : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: try the next name
            }
        }
        return null;
    }
}
