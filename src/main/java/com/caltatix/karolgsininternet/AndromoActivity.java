/*
 * Sets up every playlist screen in a fixed order. onCreate registers the activity with
 * NetworkChecker, calls the subclass's setContentView(), and only then looks up the toolbar,
 * because the lookup needs the layout. onPostCreate then reports "no swatch" (-1, -1) and calls
 * onDelayedAdLoad, so a subclass gets its colours before its ads. An Up press asks ActivityHelper
 * for the first loadable parent class and brings that screen back to the top of the task.
 * Subclasses answer the abstract questions, and onCreate uses those answers while the base setup
 * is still running.
 */
package com.caltatix.karolgsininternet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: lays out the screen, installs its toolbar and Up arrow, and
 * tells the screen when toolbar colours and ads are ready.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    /**
     * When false, onCreate never looks up R.id.toolbar and no support action bar is installed, so
     * the Up arrow and the toolbar title are not set up.
     */
    protected abstract boolean isToolbarEnabled();

    /** true when a parent screen exists for the Up arrow. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    /** true would tint the window and status bar; every screen answers false. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Toolbar background and text colours; -1 means none (keep the toolbar theme's). */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the layout is set. CacheUpdateTask in Audio613070 later asks
        // NetworkChecker.isAvailable whether downloads may restart.
        NetworkChecker.setContext(this);
        // The layout has to be in place before the toolbar lookup below, because findViewById on
        // an empty window returns null.
        setContentView();
        if (isToolbarEnabled()) {
            // Every layout of a screen that enables the toolbar needs a view with id toolbar. The
            // cast also requires that view to be a support Toolbar.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null, so the Up arrow is enabled only when a bar
            // exists and the subclass reports a reachable parent.
            if (actionBar != null && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No palette swatch is taken from any image: the toolbar keeps its theme colours.
        onToolbarSwatchReady(-1, -1);
        // Audio613070 overrides onDelayedAdLoad to load its ad banner, so that load comes after
        // the colours above.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId)
    {
        // setTitle reaches the support action bar (the toolbar) too
        setTitle(resId);
    }

    /** The screen may load its ads now. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called by the screens once their menu is inflated; the flag (always false) adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        // The MenuInflater and flag arguments are not used here; the result is whatever the
        // platform's onCreateOptionsMenu returns for the already inflated menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the id the action bar gives the Up arrow. Any other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the parent screen, dropping the screens above it
            Class<?> parent = ActivityHelper.parentClass(this);
            if (parent != null) {
                // SINGLE_TOP lets a parent instance that is already running receive this intent
                // instead of being created a second time.
                startActivity(new Intent(this, parent).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // finish runs even when no parent class could be loaded, so Up then simply closes this
            // screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds no fields, so one instance can serve every screen. Audio613070 keeps a single static
     * one.
     */
    public static class ActivityHelper
    {
        /** true when a class named by the screen's getParentClassNamesArray() can be loaded. */
        public boolean isParentReachable(Activity activity, String style)
        {
            // The style argument is never read; the answer depends only on whether parentClass
            // finds a loadable class.
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(Activity activity)
        {
            // The cast requires an AndromoActivity; any other Activity throws ClassCastException.
            // Names are tried in array order and the first one that loads wins. For example,
            // ["x.Missing", "x.Home"] returns the class x.Home.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return null;
        }
    }
}
