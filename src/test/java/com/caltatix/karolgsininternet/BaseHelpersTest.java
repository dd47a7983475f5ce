/*
 * Checks small shared helpers one by one: TimeFormatter's playback times, ThemeUtils' colour
 * lookups and mixes, NetworkChecker's answers for shadow connectivity states, and BlinkTimer's
 * ticking on the main looper. NetworkChecker needs its static context set before it is asked
 * anything.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void formatsPlaybackTimes()
    {
        // The input is milliseconds, cut down to whole seconds: 59999 gives 0:59. Minutes are not
        // padded below an hour, and 3605000 ms, 1 h 0 min 5 s, gives 1:00:05.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void theToolbarThemeGivesTheControlsTheirColours()
    {
        // AppTheme's toolbar_theme is a dark overlay: white text, secondary text at 70 %
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        // This gives the id of the style that toolbar_theme points to, which the colour lookups
        // then read.
        int style = ThemeUtils.resolveResourceId(themed, R.attr.toolbar_theme);
        assertEquals(0xFFFFFFFF, ThemeUtils.getThemeTextColor(themed, style));
        assertEquals(0xB3FF0000, ThemeUtils.getSecondaryTextColor(
                ThemeUtils.resolveTheme(themed, style), 0xFFFF0000));
        // a theme without the attribute answers 0, so the screens keep their colours
        Context plain = new ContextThemeWrapper(app, android.R.style.Theme_Material);
        assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));

        // The alpha is forced to opaque: a nearly opaque white stays white and a nearly opaque
        // black stays black.
        assertEquals(0xFFFFFFFF, ThemeUtils.getContrastColor(0xDFFFFFFF));
        assertEquals(0xFF000000, ThemeUtils.getContrastColor(0xDE000000));
        // The red of the second argument is kept. Only the alpha changes, picked by whether the
        // first colour is light (B3) or dark (8A).
        assertEquals(0xB3FF0000, ThemeUtils.getSecondaryColor(0xFFFFFFFF, 0xFFFF0000));
        assertEquals(0x8AFF0000, ThemeUtils.getSecondaryColor(0xDE000000, 0xFFFF0000));
    }

    @Test
    public void networkAnswersFollowTheActiveConnection()
    {
        NetworkChecker.setContext(app);
        ConnectivityManager manager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With a connected Wi-Fi network, downloads are allowed. With a connected mobile network
        // they are not, although the network counts as available.
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(NetworkChecker.isAvailable() && NetworkChecker.isWifiConnected());
        assertTrue(NetworkChecker.isDownloadAllowed());
        assertFalse(NetworkChecker.isMobileConnected());

        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(NetworkChecker.isAvailable() && NetworkChecker.isMobileConnected());
        assertFalse(NetworkChecker.isWifiConnected() || NetworkChecker.isDownloadAllowed());

        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        // A disconnected network counts as unavailable, even for Wi-Fi.
        assertFalse(NetworkChecker.isAvailable() || NetworkChecker.isWifiConnected());

        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isAvailable() || NetworkChecker.isDownloadAllowed());
    }

    private static NetworkInfo network(int type, boolean connected)
    {
        // Arguments: detailed state, network type, subtype 0, available flag true, and the coarse
        // state matching the detailed one.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void blinkTimerTicksOnTheMainLooperUntilStopped()
    {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                ticks[0]++;
            }
        });
        timer.start();
        // Starting twice still gives 2 ticks in 1000 ms, so a second start does not double the
        // ticking.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        // After stop, a further 2000 ms brings no tick.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks[0]);
    }
}
