/*
 * Shared lifecycle of the app's screens. onCreate records the application context for
 * NetworkChecker, lets the subclass set its content and hands it the theme's bar colours. onStart
 * schedules AdManager's interstitial setup two seconds later and onStop cancels it, while Back
 * asks AdManager for an interstitial before closing.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the subclass's content, sets up the action bar, reports
 * the bar's colours, loads ads a little after the screen has started and offers an interstitial
 * when the person leaves with Back.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long DELAYED_AD_LOAD_MS = 2000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether the app's style setting (the "style" preference) is the given style.
     */
    public static class StyleChecker {
        public boolean usesStyle(Context context, String name) {
            // name must not be null. With no stored style the preference reads as an empty string,
            // which no non-empty name equals.
            return name.equals(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("style", ""));
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The bar's colour and its text colour, each -1 when the theme gives none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the subclass builds its content, so code run from setContentView
        // already finds a context for network checks.
        NetworkChecker.setContext(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // Both colours come from the current theme. getColor falls back to -1 when the theme
            // leaves an attribute unset, and recycle returns the array afterwards.
            TypedArray colors = obtainStyledAttributes(new int[]{
                    android.support.v7.appcompat.R.attr.colorPrimary,
                    android.R.attr.textColorPrimaryInverse});
            onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
            colors.recycle();
        } else {
            // Without a toolbar or an action bar the subclass still gets the callback, with both
            // colours -1.
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start schedules one load. If the screen stops within the delay, onStop removes it
        // and no load happens.
        adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    public void onDelayedAdLoad() {
        AdManager.initializeInterstitials(this);
    }

    /**
     * The base adds no items of its own; a subclass calls this after inflating its menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        // inflater and hasOwnItems are not read; the result is whatever the platform's menu
        // handling returns.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When a parent is reachable, Up closes this screen, which returns to the screen beneath
        // it rather than starting a parent. Otherwise the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested before super.onBackPressed closes the screen.
        AdManager.showInterstitial(this);
        super.onBackPressed();
    }
}
