package com.lanvenia.lagubrunomarsoffline;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base screen: lays out the content, sets up the toolbar and its colours, logs the visit.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay before the ad is loaded after the screen opens. */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Created while the activity is built on the main thread, so the delayed ad load runs on that
     * thread.
     */
    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether this screen colours the status bar with the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen always offers Up, which closes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the toolbar has its colours; -1 stands for a colour the theme decides. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    protected void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up by id below.
        setContentView();
        // setStatusBarColor exists only from Lollipop on; older devices keep the theme's status
        // bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view, or a screen that turns it off, keeps the window's
        // default action bar.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Up is shown for detail screens and screens with a reachable parent; either way,
                // selecting it only finishes this screen.
                ab.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 0 means the theme sets no toolbar_theme, so the text colour is passed as -1.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getTextColor(this, toolbarTheme) : -1);
        // Removed again in onDestroy, so a screen closed within the delay never loads its ad.
        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int titleId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleId);
        } else {
            // Without a support action bar the title goes to the window instead.
            setTitle(titleId);
        }
    }

    /** Completes a screen's options menu; true shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // True when the base class wants a menu or the caller asks for it.
        return super.onCreateOptionsMenu(menu) || show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and does not start the parent, so it returns to whatever screen
        // lies below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go up to: one of its parent class names
     * names another screen of the app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            // Only AndromoActivity screens declare parent names; any other activity has no parent
            // here.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> c = Class.forName(name);
                    // A name of this screen's own class, or of a class that is not an Activity,
                    // does not count.
                    if (c != activity.getClass() && Activity.class.isAssignableFrom(c)) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
