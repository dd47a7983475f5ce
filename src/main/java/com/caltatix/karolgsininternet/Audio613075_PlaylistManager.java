/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. A load reads a saved playlist through a
 * loader, rejects it when it is older than a maximum age, and stores it as the process-wide
 * current playlist. An expand rebuilds that current playlist with tracks taken from four
 * string-array resources and can then save it. A save writes the current playlist to a file. Every
 * step records a status both in a volatile field and in shared preferences, so static helpers can
 * query progress with only a context, while a cancel intent acts at once on the main thread by
 * flagging the running loader and expander.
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

public class Audio613075_PlaylistManager extends IntentService {
//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; each
     * new instance starts at UNKNOWN even though the copy kept in preferences may still hold the
     * last status of an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once set, every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was made for a load or a save, so that
     * onStartCommand and onDestroy can flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND and stays set after that intent finishes, so the
     * cancellation check of a later LOAD also consults it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    public Audio613075_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audio613075_PlaylistManager");
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because IntentService calls onCreate before any intent reaches
        // onHandleIntent, and every result is broadcast through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left alone so a file write already under way is not
        // interrupted; only loaders used for loading are marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, since expansion only builds data in
        // memory.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and produces no status change or broadcast.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to 86400000 ms; createLoadIntent always
                // sends 0, which loadPlaylist treats as no limit.
                long maxAgeMillis = intent.getLongExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hrs
                // A null or empty filename never reaches the loader; the error broadcast then
                // carries ERROR_LOADING and omits the filename when it is null.
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading so a cancel that arrives mid-load wins over any
                    // result, even a playlist that was read in full.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // CANCELLED
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        // THE LOADED PLAYLIST IS FRESH
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so a receiver that calls
                            // getCurrentPlaylist already sees the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // NOT LOADED
                        Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylist returned null; STATUS tells why, as STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                        // failure without throwing.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // ERROR LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by an earlier LOAD or EXPAND; with none
                // stored the intent fails at once, with neither filename nor id in the error.
                Playlist playlist = getCurrentPlaylist();
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME");
                    // A missing filename extra is null, which passes this check, so
                    // SAVE_AFTER_EXPANDING is still read and savePlaylist then reports
                    // ERROR_SAVING; only an empty string skips reading the flag.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel received before this intent started ends it here, before any
                    // resource is read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if(playlist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    // The new expander takes the current index, position, shuffle
                                    // and repeat modes of the playlist it replaces, so the rebuilt
                                    // playlist carries the same playback state.
                                    expander.currentIndex = playlist.currentIndex;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.currentPosition = playlist.currentPosition;
                                    expander.repeatMode = playlist.repeatMode;
                                    // The four arrays, read from the resource ids in the intent,
                                    // go to addTracks together, and build then produces the new
                                    // Playlist.
                                    expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // Tested after build so a cancel that arrived during addTracks discards a
                    // playlist that was already built.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the playlist becomes current and the
                        // broadcast goes out; the optional save runs last, so EXPANDED is
                        // broadcast even if that save then fails.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; with none stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier intent is still being handled on the worker thread;
            // the queued CANCEL intent later does nothing in onHandleIntent.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which flags the loader and expander again under its
                // own rule for saves.
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel arriving on the main thread can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Read before loading so the time spent in load does not add to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the result null and the status unchanged.
                if(!loader.isCancelled()) {
                    if(!loader.hasFailed()) {
                        long timestamp = loader.timestamp;
                        long age = now - timestamp;
                        // With a limit of 86,400,000, now at 1,000,000,000 and a stored timestamp
                        // of 999,000,000, age is 1,000,000 and the playlist is FRESH; a timestamp
                        // later than now gives a negative age and STALE; a limit of 0 or less
                        // accepts any age.
                        if(maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist here, before onHandleIntent runs
                            // its cancellation check and decides what to broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                    }
                }
            }
            catch(FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips writing and ends in the ERROR_SAVING
        // branch below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save loader and, while the status
            // is SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch(IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        if(saved == true) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
            // Both bad arguments and an IOException end here; the error carries the filename when
            // it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first for onDestroy, then the same value is persisted for
        // readStatus.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(getStatusPrefKey(), newStatus.name());
                // commit returns only after the write is done, so the stored status is current
                // before the next step; callers run on the worker thread, so the main thread does
                // not wait.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored value outlives the service, so it
     * shows the last step recorded by any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(getStatusPrefKey())) {
                status = PlaylistStatus.valueOf(preferences.getString(getStatusPrefKey(), PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as LOADING.
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since with SAVE_AFTER_EXPANDING an expansion ends in a
        // save.
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    public static String getPrefix() {
        // The action and broadcast strings below start with this prefix; the extra keys use a
        // different one.
        return "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.";
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always present, while filename and playlist id are added only when non-null,
        // so receivers must treat both as optional.
        broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    static Playlist getCurrentPlaylist() {
        // The backing field is static, so it outlives each service instance and is shared with any
        // caller in the process; LOAD and EXPAND replace it and SAVE reads it.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename) {
        // Names this service class explicitly, so the intent reaches it when passed to
        // startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio613075_PlaylistManager.class);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
        return intent;
    }

//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////

    private static final String PREFS_NAME = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager";

    private static final String ACTION_LOAD = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered with it in this
     * process get these broadcasts.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.ERROR";
    /**
     * Every status read and write uses this one key in the PREFS_NAME preferences.
     */
    private static final String getStatusPrefKey() {return "STATUS";}


//////////////////////////////////////////////////    //////////////////////////////////////////////////    //////////////////////////////////////////////////
}
