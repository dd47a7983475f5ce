/*
 * Drives AudioService through its start-command actions with a playlist built from the Audio613065
 * resource arrays. Each test checks the playback state, the local broadcasts and the playlist's
 * current index. setUp registers every asset tone with ShadowMediaPlayer, so idling the main
 * looper 3100 ms runs past a track's end. command hands an intent straight to onStartCommand and
 * idles once, so its effects can be checked right after. Every broadcast that passes the filter is
 * kept in order in broadcasts, and sent reads one action's extra back as strings.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService on the 613065 playlist (three asset tones of 3 s each under the shadow MediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * P prefixes every action, extra and broadcast name, and the owner class name.
     */
    private static final String P = "com.caltatix.karolgsininternet.";
    private static final String OWNER = P + "Audio613065";
    private static final String FOLDER = "Audio613065/playlist_1056546_683406_613065";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException
    {
        // Asset fds are told apart by their offset in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(3000, 0) gives a 3000 ms duration with no preparation delay, so PLAY reaches
        // Playing within the same idle. tearDown's DataSource.reset undoes the fd transform set
        // just above.
        for (String file : new String[] { "track1.wav", "track2.wav", "track3.wav" })
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(3000, 0));

        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; any other broadcast never reaches the
        // list.
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        // The service is only created and is called directly, never through a binding.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = newPlaylist(OWNER);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        DataSource.reset();
    }

    private Playlist newPlaylist(String owner)
    {
        // The owner becomes the class name that the notification opens. All playlists read the
        // same asset folder, so they share the registered tones.
        return new Playlist.PlaylistExpander(owner, FOLDER).addTracks(app,
                R.array.Audio613065_track_files, R.array.Audio613065_track_titles,
                R.array.Audio613065_track_descriptions, R.array.Audio613065_track_types).build();
    }

    private DataSource asset(String file) throws IOException
    {
        // The DataSource keeps the fd, offset and length, so the descriptor can be closed
        // afterwards.
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    private void command(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 leaves TRACK_INDEX out entirely. -1 is still sent and, for PLAY, means the current
        // track.
        if (trackIndex != -2)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis)
    {
        // idleFor moves the looper clock forward and runs everything due by then, including the
        // shadow player's completion and error events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> sent(String action, String extra)
    {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((P + "broadcast." + action).equals(intent.getAction()))
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
        return values;
    }

    @Test
    public void playPauseResumeSeekAndStop()
    {
        // Artist and year are set so the now-playing text shows them: "Tone 2 (Artist, 1999)".
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "1999";
        command(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Tone 2 (Artist, 1999)", service.getNowPlayingText());
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Tone 2 (Artist, 1999)"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertEquals(3000, service.getDuration());

        // While playing, a foreground notification opens the playlist's own screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is checked for the owner class and the
        // fromNotification flag.
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // One second is played before pausing, so the paused position must be at least 1000.
        idle(1000);
        command(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);

        // PLAY of the current track (or -1) resumes it where it was.
        command(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getCurrentPosition());
        // The TRACK_CHANGED count is still 1, which shows that PLAY resumed the track rather than
        // starting it again.
        assertEquals(1, sent("TRACK_CHANGED", null).size());

        service.seekTo(500);
        idle(0);
        assertEquals(List.of("500"), sent("POSITION_CHANGED", "SEEK_POSITION"));

        // setPlaylist only swaps the reference; playback goes on.
        service.setPlaylist(newPlaylist(P + "Audio613066"));
        // After the playlist reference is swapped, playback still goes on.
        assertTrue(service.isPlaying());
        service.setPlaylist(playlist);

        command(service.getStopAction(), -2);
        // STOP clears the item, sets the position to -1 and the text to "", and marks the playlist
        // Stopped.
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void trackEndFollowsRepeatModeAndNextMovesOn()
    {
        // OFF: the next track, and after the last one playback stops.
        command(service.getPlayAction(), 1);
        // 3100 ms passes track 1's 3000 ms end, so track 2 starts. The next 3100 ms ends the last
        // track and playback stops, with the index left at 2.
        idle(3100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(3100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of track 2 wraps to 0.
        command(service.getPlayAction(), 2);
        idle(3100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The mode is changed while track 0 plays, so its end replays index 0.
        idle(3100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // NEXT and PREVIOUS play the neighbour in play order (ONE_TRACK does not hold them).
        command(service.getNextAction(), -2);
        // Item 1 has no artist in this test's playlist, so the text is the bare title.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
        command(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // SHUFFLE: the track end follows the playlist's shuffled order through all the tracks.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, setting the index to -1 and moving next makes the first track in
        // shuffled order current, and PLAY with -1 starts it. With OFF, three distinct indexes
        // before stopping means each track played once.
        playlist.shuffle();
        playlist.setCurrentIndex(-1);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        command(service.getPlayAction(), -1);
        List<Integer> played = new ArrayList<>();
        while (service.isPlaying())
        {
            played.add(playlist.getCurrentIndex());
            idle(3100);
        }
        assertEquals(3, played.size());
        assertEquals(3, new HashSet<>(played).size());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesError() throws IOException
    {
        // The player reports an error 1 s into track 3; track 2's asset is missing.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // Registering track3 again replaces its plain 3000 ms entry with one that reports an error
        // at 1000 ms.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(asset("track3.wav"), broken);
        playlist.getItem(1).uri = "missing.wav";

        command(service.getPlayAction(), 2);
        // 1500 ms is past the scheduled error, so playback has stopped and one ERROR names the
        // track title.
        idle(1500);
        assertTrue(service.isStopped());
        assertEquals(List.of("Cannot play Tone 3"), sent("ERROR", "ERROR_MESSAGE"));

        command(service.getPlayAction(), 1);
        // The missing file fails within command's own idle, adding a second message after the
        // first.
        assertTrue(service.isStopped());
        assertEquals(List.of("Cannot play Tone 3", "Cannot play Tone 2"), sent("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void downloadAutoplayWaitsForTheManagersPlaylist()
    {
        // The manager's LOAD intent goes in as a PendingIntent, while PLAYLIST_ID names a playlist
        // other than the one the service holds.
        Intent load = new Intent(P + "Audio613066.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Audio613066_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio613066")
                .putExtra(P + "extra.TITLE", "Tone 3")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);

        // The service holds another playlist: it asks the manager to load this one.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // While it waits, the service stays stopped but shows the TITLE extra as its text.
        assertTrue(service.isStopped());
        assertEquals("Tone 3", service.getNowPlayingText());

        // A loaded playlist whose id does not match is ignored.
        AudioService.onPlaylistLoaded(newPlaylist(P + "Audio613068"));
        idle(0);
        assertFalse(service.isPlaying());

        Playlist loaded = newPlaylist(P + "Audio613066");
        // A matching playlist is adopted and starts at TRACK_INDEX 2.
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
    }
}
