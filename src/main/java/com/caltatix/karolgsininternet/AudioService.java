/*
 * Owns the single MediaPlayer that plays the current Playlist. It is driven by action intents in
 * onStartCommand, by bound screens through its public methods, and by the player's prepared,
 * completion and error callbacks. Every track change goes through playTrack, which releases the
 * old player, builds a new one and prepares it asynchronously; onPrepared then starts it. setState
 * is the one place that updates state, copies it into the playlist, broadcasts it and moves the
 * service in or out of the foreground. A PLAY for a playlist the service does not hold waits in
 * pendingPlaylistId until onPlaylistLoaded posts the loaded list to the main thread.
 */
package com.caltatix.karolgsininternet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. It is started with the play, pause, stop, next
 * and previous actions and bound by the screens (any action, START only binds); it keeps playing
 * after they unbind. Its state and the playlist's current index and playbackState are kept in
 * step, and every change is broadcast through LocalBroadcastManager.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.caltatix.karolgsininternet.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the managers' static hooks (they call from a worker thread).
    private static volatile AudioService instance;

    /**
     * Offset in ms at which the next prepared track starts; it is used once and then set back to
     * 0. The screens set it to 0 before they play.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    // When set, a PLAY of the paused current track starts it again instead of resuming it.
    private boolean restartRequested;

    // A download-autoplay PLAY for another playlist waits here until the manager loads that list.
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY named no index; onPlaylistLoaded then starts at the first track.
     */
    private int pendingTrackIndex = -1;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    public AudioService()
    {
    }


    public String getPlayAction()
    {
        return ACTION_PLAY;
    }


    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }


    public String getStopAction()
    {
        return ACTION_STOP;
    }


    public String getNextAction()
    {
        return ACTION_NEXT;
    }


    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // A main-looper handler, so the static hooks called from worker threads run their player
        // and state changes on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, once handler and localBroadcastManager are set, because onPlaylistLoaded
        // reaches the handler through it.
        instance = this;
    }


    @Override
    public void onDestroy()
    {
        // Cleared first, so a late onPlaylistLoaded finds no service and posts nothing.
        instance = null;
        releasePlayer();
        stopForeground(true);

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this same instance.
        return new ServiceBinder<AudioService>(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action, such as START, matches no branch, so only the return
        // runs.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
        {
            // With the pending id cleared, a playlist load still in flight ends without playing
            // when onPlaylistLoaded arrives.
            this.pendingPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action))
        {
            // When moveToNext reports false, nothing changes and the current track goes on.
            if ((this.playlist != null) && this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                playTrack(this.playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action))
        {
            if ((this.playlist != null) && this.playlist.moveToPrevious())
                playTrack(this.playlist.getCurrentIndex());
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }


    private void handlePlay(Intent intent)
    {
        // -1 means no index was given; the playlist's current index is used below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Any PLAY cancels an earlier pending load. It is set again below if this PLAY has to wait
        // as well.
        this.pendingPlaylistId = null;

        // A PLAY sent after a download names its playlist. If the service holds another one, the
        // manager loads that list and hands it over through onPlaylistLoaded.
        if ((playlistId != null) &&
                ((this.playlist == null) || !playlistId.equals(this.playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // Without a PendingIntent to load the list, the request is dropped and nothing is left
            // pending.
            if (loadIntent == null)
                return;

            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;

            String title = intent.getStringExtra(EXTRA_TITLE);

            if (title != null)
                setNowPlayingText(title);

            try
            {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e)
            {
                // A cancelled load intent never leads to onPlaylistLoaded, so the pending id is
                // cleared instead of waiting for nothing.
                this.pendingPlaylistId = null;
            }
            return;
        }

        if (this.playlist == null)
            return;

        // Example: with current index 3 and no index extra, index becomes 3, and if that is the
        // paused track it resumes.
        if (index == -1)
            index = this.playlist.getCurrentIndex();

        // The paused current track resumes where it was.
        if ((this.state == PlaybackState.Paused) && !this.restartRequested &&
                (index == this.playlist.getCurrentIndex()) &&
                AudioItem.areSame(this.currentItem, this.playlist.getItem(index)))
        {
            // Paused is only set by pause() while a player exists, so player is non-null here. The
            // track goes on from where it stopped, without preparing again.
            this.player.start();
            setState(PlaybackState.Playing);

            return;
        }

        // If the playlist's current index was -1 as well, playback starts at track 0.
        playTrack((index == -1) ? 0 : index);
    }


    /**
     * Starts the playlist's item at index from its beginning (or at startPosition).
     */
    private void playTrack(int index)
    {
        // When there is no playlist or getItem returns null, playback stops instead of starting
        // anything.
        AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;

        if (item == null)
        {
            stop();
            return;
        }

        // The old player is released before the new one is made, so at most one exists. Late
        // callbacks from the released player are ignored by the mp != player checks.
        releasePlayer();

        this.playlist.setCurrentIndex(index);
        this.currentItem = item;

        // A new player for each track, with this service as its prepared, completion and error
        // listener.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);

        setNowPlayingText(describe(item));
        // The track change is broadcast before preparing starts, so screens update even if opening
        // the source then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        try
        {
            if (item.isAsset())
            {
                String folder = this.playlist.folder;
                // Example: folder "pl1" and uri "a.mp3" open the asset "pl1/a.mp3"; with no
                // folder, the uri alone is the asset path.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);

                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed right after setDataSource, which the MediaPlayer API
                // allows.
                afd.close();
            } else
            {
                // A local file by its path, a remote file or a live stream by its URL.
                this.player.setDataSource(item.uri);
            }

            // Preparing is set before prepareAsync so screens can show the wait. setState leaves
            // the foreground state as it was while preparing.
            setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e)
        {
            // An unreadable asset, a bad path or URL, or a player in the wrong state all end in
            // stop followed by an error broadcast.
            fail(item);
        }
    }


    private void pause()
    {
        // A pause while Preparing or Stopped is ignored.
        if ((this.state == PlaybackState.Playing) && (this.player != null))
        {
            this.player.pause();
            setState(PlaybackState.Paused);
        }
    }


    private void stop()
    {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // stopSelf ends the started state. While screens are bound, the service object itself
        // stays alive.
        stopSelf();
    }


    private void releasePlayer()
    {
        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
    }


    private void fail(AudioItem item)
    {
        // stop runs first, so the error broadcast arrives after the Stopped state and the cleared
        // text.
        stop();

        String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        Intent intent = new Intent(BROADCAST_ERROR);

        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, title));
        broadcast(intent);
    }


    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != this.player)
            return;

        // startPosition is used only once: it is reset here, so the next track starts at 0 unless
        // it is set again.
        if (this.startPosition > 0)
        {
            mp.seekTo(this.startPosition);
            this.startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }


    /**
     * At a track's end the playlist moves on in its play order: ONE_TRACK plays the track again,
     * ALL_TRACKS wraps, and with OFF playback stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if ((mp != this.player) || (this.playlist == null))
            return;

        // TRACK_END lets the playlist apply its repeat mode. A false result means the list has
        // ended.
        if (this.playlist.moveToNext(Playlist.AdvanceReason.TRACK_END))
            playTrack(this.playlist.getCurrentIndex());
        else
            stop();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if ((mp == this.player) && (this.currentItem != null))
            fail(this.currentItem);

        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }


    private void setState(PlaybackState newState)
    {
        this.state = newState;

        // The state is copied into the playlist, so a screen holding the same Playlist can read it
        // without the service.
        if (this.playlist != null)
            this.playlist.playbackState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);

        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);

        // Playing enters the foreground with a fresh notification. Paused and Stopped leave it and
        // remove the notification. Preparing changes nothing, so switching tracks keeps the
        // notification up.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState != PlaybackState.Preparing)
            stopForeground(true);
    }


    private void setNowPlayingText(String text)
    {
        // Equal text sends no broadcast. text must not be null, since equals is called on it.
        if (text.equals(this.nowPlayingText))
            return;

        this.nowPlayingText = text;

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);

        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }


    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * "Title (artist, album, year)", leaving out the parts an item lacks.
     */
    private static String describe(AudioItem item)
    {
        String text = (item.title != null) ? item.title : "";
        StringBuilder extra = new StringBuilder();

        // Example: artist "A", no album and year "1999" give "Title (A, 1999)"; with none of the
        // three, the result is just "Title".
        for (String part : new String[] { item.artist, item.album, item.year })
        {
            if ((part != null) && (part.length() > 0))
                extra.append((extra.length() > 0) ? ", " : "").append(part);
        }
        if (extra.length() > 0)
            text += " (" + extra + ")";

        return text;
    }


    /**
     * The foreground notification; a tap opens the playlist's own screen (its owner class).
     */
    private android.app.Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Creating a channel that already exists does not add a second one, so doing it on
            // every build keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(this.nowPlayingText)
                .setOngoing(true);

        if ((this.playlist != null) && (this.playlist.id != null))
        {
            // The playlist id is used as the class name of the activity to open.
            Intent intent = new Intent().setClassName(this, this.playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent, updated with this intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }


    /**
     * Called by a PlaylistManager (on its worker thread) after it loaded a saved playlist. If a
     * download-autoplay PLAY waits for this playlist, it is taken over and the track played.
     */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        // Read once into a local, because onDestroy can clear instance on the main thread at any
        // time.
        final AudioService service = instance;

        if ((service != null) && (playlist != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // This check runs on the main thread, after any STOP or newer PLAY has had the
                    // chance to clear or change pendingPlaylistId. A loaded list that no one waits
                    // for is dropped.
                    if ((service.pendingPlaylistId != null) &&
                            service.pendingPlaylistId.equals(playlist.id))
                    {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.playTrack((service.pendingTrackIndex == -1) ? 0 : service.pendingTrackIndex);
                    }
                }
            });
        }
    }


    /**
     * Called by a PlaylistManager (on its worker thread) after an expansion, with the expanded
     * playlist. The screen hands the expanded list over itself (setPlaylist), so there is
     * nothing to do here.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
    }


    public Playlist getPlaylist()
    {
        return this.playlist;
    }


    /**
     * Only swaps the reference: what is playing goes on.
     */
    public void setPlaylist(Playlist playlist)
    {
        // The playlist's current index is not touched; the next skip or track end moves within the
        // new list.
        this.playlist = playlist;
    }


    public AudioItem getCurrentItem()
    {
        return this.currentItem;
    }


    public PlaybackState getState()
    {
        return this.state;
    }


    public boolean isPlaying()
    {
        return this.state == PlaybackState.Playing;
    }


    public boolean isPaused()
    {
        return this.state == PlaybackState.Paused;
    }


    public boolean isStopped()
    {
        return this.state == PlaybackState.Stopped;
    }


    /**
     * A prepared track is playing or paused.
     */
    public boolean isPrepared()
    {
        // Preparing is excluded because the player's duration and position are only used after
        // onPrepared.
        return (this.player != null) &&
                ((this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused));
    }


    /**
     * The current track comes over the network.
     */
    public boolean isStreaming()
    {
        return (this.currentItem != null) && this.currentItem.isStream();
    }


    // ms, -1 when no track is prepared
    public int getDuration()
    {
        return isPrepared() ? this.player.getDuration() : -1;
    }


    // ms, -1 when no track is prepared
    public int getCurrentPosition()
    {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }


    public void seekTo(int position)
    {
        // A seek before prepare is dropped, and no position broadcast is sent for it.
        if (isPrepared())
        {
            this.player.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);

            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }


    public String getNowPlayingText()
    {
        return this.nowPlayingText;
    }


    // The repeat and shuffle modes are the playlist's; they govern its moveToNext.
    public Playlist.RepeatMode getRepeatMode()
    {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }


    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
    }


    public Playlist.ShuffleMode getShuffleMode()
    {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }


    public void setRestartRequested(boolean restartRequested)
    {
        this.restartRequested = restartRequested;
    }
}
