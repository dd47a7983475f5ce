/*
 * Loads, expands and saves playlists on IntentService's single worker thread, one queued intent at
 * a time, and reports each outcome with a local broadcast. Every status change goes both to a
 * volatile field and to shared preferences, so the static query helpers can read it from any
 * context. The most recently loaded or expanded playlist sits in a static field, and EXPAND and
 * SAVE act on it, so a LOAD or setLastPlaylist must come first. Cancellation is handled in
 * onStartCommand on the main thread, so it can reach work already running on the worker thread.
 */
package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio613065_PlaylistManager extends IntentService
{
    /**
     * Every action string starts with the text returned by getActionPrefix.
     */
    private static final String ACTION_LOAD =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * registered for these actions get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix that lacks Audio613065, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This preferences file holds one key, STATUS_PREF, which stores the status enum's name.
     */
    private static final String PREFS_NAME =
            "com.caltatix.karolgsininternet.Audio613065.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * 86,400,000 ms is 24 hours. It applies only when a LOAD intent lacks the max-age extra, and
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    // Also kept in the shared preferences, so it can be read after this service is gone.
    private volatile PlaylistStatus status;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Being static, it outlives each service instance within the process and is shared with the
     * static getter and setter.
     */
    private static Playlist lastPlaylist;
    /**
     * Assigned in onCreate, which IntentService runs before any intent is handled, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio613065_PlaylistManager()
    {
        // The name is given to the worker thread.
        super("Audio613065_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }


    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio613065_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return i;
    }


    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable playlist. A cancel or
     * failure leaves the status at LOADING, while the other cases set their own status. For
     * example, with a max age of 86,400,000 ms and a file timestamp 25 hours old, the age of
     * 90,000,000 ms is too large, so it returns STALE and null. A future timestamp gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
    {
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // The time is read before loading, so the time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return null;

                long age = now - this.loader.timestamp;

                if (maxAgeInMilliSecs > 0l && (age < 0l || age > maxAgeInMilliSecs))
                {
                    this.setStatus(PlaylistStatus.STALE);

                    return null;
                }

                Playlist p = this.loader.toPlaylist(this);

                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(p);

                return p;
            }
            // FileNotFoundException *is* an IOException. I know...
            catch (FileNotFoundException fnfe)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }


    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sPrefs =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        // A missing key leaves the status at UNKNOWN.
        if ((sPrefs != null) && sPrefs.contains(STATUS_PREF))
            status =
                    PlaylistStatus.valueOf(
                            sPrefs.getString(STATUS_PREF,
                                    PlaylistStatus.UNKNOWN.name()
                            )
                    );

        return status;
    }


    public static String getActionPrefix()
    {
        return "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.";
    }


    /**
     * This lets callers seed the playlist that EXPAND and SAVE will use.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast, and so does an IOException. Success sets SAVED and broadcasts the filename. The
     * SAVING status also keeps onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) &&
                (filename != null) && !"".equals(filename)
        )
        {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null)
                return;

            try
            {
                this.loader.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * commit writes synchronously on the calling thread, so readStatus sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sPrefs =
                this.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        if (sPrefs != null)
        {
            SharedPreferences.Editor sPEditor = sPrefs.edit();

            if (sPEditor != null)
            {
                sPEditor.putString(STATUS_PREF, status.name());
                sPEditor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }


    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }


    /**
     * These helpers read the stored status rather than the field, so they work without the service
     * instance and report the last status written.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // An unfinished load is cancelled, but a save in progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                (this.loader.isPending() || this.loader.isRunning())
        )
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true at once.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defined in intent as milliseconds
                final long maxAgeInMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio613065_PlaylistManager.DEFAULT_MAX_AGE);

                Playlist playlist;

                // A null or empty filename ends the request with ERROR_LOADING.
                if ((filename == null) || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                    return;
                }

                playlist = this.loadPlaylist(filename, maxAgeInMilliSecs);

                // Cancellation wins even when a playlist was returned. A CANCEL that arrives
                // during the load sets the cancelled flag, and this branch then reports
                // CANCELLED_LOADING.
                if (this.cancelled ||
                        (this.loader != null) && this.loader.isCancelled() ||
                        (this.expander != null) && this.expander.isCancelled()
                )
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);

                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent intent_ = new Intent();

                        intent_.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing it here lets a later EXPAND or SAVE act on this playlist.
                        lastPlaylist = playlist;
                        intent_.putExtra(EXTRA_FILENAME, filename);
                        intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(intent_);
                    }
                    return;
                }

                // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                // the loader reported failure without throwing.
                Intent intent_ = new Intent();

                intent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent_.addCategory(Intent.CATEGORY_DEFAULT);
                intent_.putExtra(EXTRA_STATUS, this.status.name());
                intent_.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(intent_);

                return;
            } else if (ACTION_EXPAND.equals(intent.getAction()))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // An EXPAND before any load or setLastPlaylist ends in ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                String playlistId;

                if (playlist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                    return;
                }

                playlistId = playlist.id;

                // All four extras must name string-array resources, because getStringArray throws
                // Resources.NotFoundException for the default id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because the empty-string check is false for
                // null. savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                Resources resources = null;

                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null)
                {
                    resources = this.getResources();
                }

                if (resources != null)
                {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (this.expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the source's metadata, options, extras and
                        // attributes, while its tracks come from the resource arrays.
                        this.expander.metadata = playlist.metadata;
                        this.expander.options = playlist.options;
                        this.expander.extras = playlist.extras;
                        this.expander.attributes = playlist.attributes;

                        expandedPlaylist = this.expander.addTracks(files, titles,
                                descriptions, types
                        ).build();
                    }
                }
                // A cancel during expansion is reported before any result is looked at.
                if ((this.expander != null) && this.expander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);

                    return;
                }
                if (expandedPlaylist != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. lastPlaylist then becomes the expanded version,
                    // so a later SAVE writes that version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent intent_ = new Intent();

                        intent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        intent_.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        this.broadcastManager.sendBroadcast(intent_);
                    }
                    // The save runs after the EXPANDED broadcast, and its outcome arrives as a
                    // separate SAVED or ERROR broadcast.
                    if (saveAfterExpanding)
                        this.savePlaylist(expandedPlaylist, filename);
                } else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(intent.getAction()))
            {
                // SAVE writes whatever lastPlaylist currently holds.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            } else if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // Nothing is done here, because onStartCommand already acted on the CANCEL when it
                // arrived.
                return;
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so it can
        // reach a load or expansion already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;

            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (this.expander != null)
                this.expander.cancel();

            // stopSelf leads to onDestroy, which cancels anything still pending. The CANCEL intent
            // still goes to super, which queues it, and onHandleIntent then ignores it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
