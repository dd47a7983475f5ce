/*
 * Runs playlist load, expand and save jobs, queued as intents, one at a time on the IntentService
 * worker thread, and reports each outcome by local broadcast. Every stage goes through setStatus
 * into both the status field and shared preferences, so the static getStatus helpers can answer
 * from any component without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save jobs read, so those jobs need a load or
 * setCurrentPlaylist first. Cancel requests are caught in onStartCommand on the main thread and
 * set flags that the worker checks between steps.
 */
package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.karolgsininternet.Playlist.PlaylistExpander;
import com.caltatix.karolgsininternet.Playlist.PlaylistLoader;
import com.caltatix.karolgsininternet.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio613072_PlaylistManager extends IntentService {

  /**
   * Also used as the shared-preferences file name and as the start of every action and broadcast
   * name; extras use a separate prefix.
   */
  private static final String CLASSNAME = "com.caltatix.karolgsininternet.Audio613072.PlaylistManager";

  private static final String ACTION_PREFIX        = CLASSNAME + ".action.";
  private static final String ACTION_CANCEL        = ACTION_PREFIX + "CANCEL";
  private static final String ACTION_LOAD          = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND        = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE          = ACTION_PREFIX + "SAVE";

  private static final String BROADCAST_PREFIX              = CLASSNAME + ".broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_PREFIX = "com.caltatix.karolgsininternet.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME  = CLASSNAME;
  private static final String STATUS_PREF = "STATUS";

  /**
   * Static so the result outlives this service instance, which IntentService stops once its queue
   * is empty.
   */
  private static Playlist currentPlaylist = null;  

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;   
  
  public Audio613072_PlaylistManager() {
    super("Audio613072_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) { 
    currentPlaylist = playlist;
  }

  static Intent createLoadIntent(Context ctx, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio613072_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
    // is accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
    
  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Every action and broadcast name starts with this string, so receivers can match them all by
   * prefix.
   */
  static public String getActionPrefix() {
    return CLASSNAME + ".";
  }
  
  /**
   * Reads the last status committed by setStatus, even one written by an earlier service instance;
   * UNKNOWN if none was ever stored.
   */
  static PlaylistStatus getStatus(ContextWrapper c) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS_PREF)) {
      result = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader made by savePlaylist is left running while SAVING so a write in progress is not
    // marked cancelled; pending or running load loaders and expanders are cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      PlaylistLoader pl = loader;
      if (pl.isPending() || pl.isRunning()) {
        pl.state = LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist = null;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent always
        // passes 0 instead.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAge);
        
        // Checked even when the load succeeded, so a cancel arriving mid-load discards the
        // playlist and reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
        if (cancelled
            || (this.loader != null && this.loader.isCancelled())
            || (this.expander != null) && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
          // or still LOADING when the loader reported failure.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static current playlist, so without an earlier load or
        // setCurrentPlaylist it ends in ERROR_EXPANDING.
        final Playlist playlistToExpand = getCurrentPlaylist();
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlistToExpand.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off; a null one does not, and savePlaylist then rejects
        // it and reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          playlist = null;
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // The built playlist keeps the current playlist's id, name, creator, annotation, info
            // and image, with tracks taken from the four parallel resource arrays.
            expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            if (expander != null) {
              final String []files = res.getStringArray(filesResId);
              final String []titles = res.getStringArray(titlesResId);
              final String []descriptions = res.getStringArray(descriptionsResId);
              final String []trackTypes = res.getStringArray(trackTypesResId);

              expander.creator = playlistToExpand.creator;
              expander.annotation = playlistToExpand.annotation;
              expander.info = playlistToExpand.info;
              expander.image = playlistToExpand.image;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // As with loading, a cancel during building wins over a built playlist.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (playlist != null) { 
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService hears of the new playlist before it becomes the current one and before
          // the broadcast goes out.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        // Saving runs in the same worker call after the EXPANDED broadcast, so the status moves on
        // to SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlistToSave = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs as soon as the service is started, so a cancel reaches a job already
      // running instead of waiting behind it; super still queues the intent, which onHandleIntent
      // ignores.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Only a completed save sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast. The loader is kept in
   * the field so onDestroy and cancel can see it.
   */
  private void savePlaylist(final Playlist playlistToSave, final String filename) {
    boolean saved = false;
    if (playlistToSave != null && filename != null  && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      loader = new PlaylistLoader(playlistToSave);
      if (loader != null) {
        PlaylistLoader pl = loader;
        try {
          pl.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    
    loader = new PlaylistLoader();
    if (loader != null) {
      PlaylistLoader pl = loader;
      try {
        // Taken before loading, so the age is measured from when the load began.
        long timestamp = System.currentTimeMillis();
        pl.load(this, filename);
        // A cancelled or failed load leaves the status at LOADING and returns null.
        if (!pl.isCancelled() && !pl.hasFailed()) {
          // Example: with max age 86400000 and a playlist stamped 25 hours earlier, age is
          // 90000000, over the limit, so STALE and null; a stamp later than now gives a negative
          // age and is also STALE.
          long age = timestamp - pl.timestamp;
          // A positive max age rejects playlists that are too old or dated in the future.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = pl.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor e = sp.edit();
      if (e != null) {
        e.putString(STATUS_PREF, newStatus.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        e.commit();
      }
    }
  }

  /**
   * The current status is sent so receivers can tell which step failed; filename and playlist id
   * are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

}
