/*
 * A Robolectric test that runs a minimal AndromoActivity subclass through its lifecycle, then
 * checks the toolbar setup and Up navigation. Screen supplies the hooks AndromoActivity asks for:
 * the layout, the title, an enabled toolbar, a parent list and a recorder for the swatch callback.
 * The test reads the toolbar, the action bar's display options and the activity started by Up.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    /**
     * An empty activity that serves only as the Up target, so the test can check the started
     * component's class name.
     */
    public static class Parent extends android.app.Activity
    {
    }

    /** A screen as the playlist screens are written, with Parent as its parent. */
    public static class Screen extends AndromoActivity
    {
        private static final AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
        int swatchColor, swatchTextColor;

        @Override
        protected void setContentView()
        {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio613065_activity_title);
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return true;
        }

        @Override
        protected boolean isParentReachable()
        {
            return helper.isParentReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            // The first entry names no class; the test expects Up to pass over it and start
            // Parent.
            return new String[] {"no.such.Screen", Parent.class.getName()};
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return false;
        }

        @Override
        protected boolean isDetailActivity()
        {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
            return "Audio";
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor)
        {
            // Records the callback's arguments; the fields start at 0, so the -1 checks below show
            // the callback ran.
            swatchColor = toolbarColor;
            swatchTextColor = textColor;
        }
    }

    @Test
    public void installsTheToolbarWithTitleAndUpToTheParent()
    {
        // setup() runs create, start, post-create, resume and visible, so the toolbar and action
        // bar exist before the asserts.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio613065_activity_title), toolbar.getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(-1, screen.swatchColor);
        assertEquals(-1, screen.swatchTextColor);

        // android.R.id.home is the Up button's item id; handling it must return true, start Parent
        // and finish this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Parent.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
