/*
 * Base for the app's screens: onCreate calls subclass hooks in a fixed order, content view first
 * and Up button second, and the other hooks return fixed defaults that subclasses override. Theme
 * colours reach a subclass when it calls onToolbarColorsFromTheme, which passes them to the empty
 * onToolbarColorsReady override point.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen: sets the content view through the setContentView() hook and shows Up
 * when the parent is reachable.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs straight after super.onCreate, so subclasses such as RSSContentActivity can find
        // their views as soon as this onCreate returns.
        setContentView();
        // The action bar is null when the theme has none, so the check keeps such screens from
        // crashing.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isParentReachable() {
        // Up stays hidden unless a subclass returns true.
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    protected boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected boolean usingToolbarColorsFromTheme() {
        return true;
    }

    /**
     * Hands the theme's colorPrimary and colorAccent to onToolbarColorsReady.
     */
    protected void onToolbarColorsFromTheme() {
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary, android.R.attr.colorAccent});
        // An attribute the theme lacks reads as 0, a transparent colour.
        onToolbarColorsReady(a.getColor(0, 0), a.getColor(1, 0));
        // Recycled only after both reads, since a TypedArray must not be used once recycled.
        a.recycle();
    }

    protected void onToolbarColorsReady(int colorPrimary, int colorAccent) {
    }
}
