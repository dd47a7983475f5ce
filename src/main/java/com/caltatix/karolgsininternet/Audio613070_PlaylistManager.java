/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * tracks from string-array resources, and saves a playlist to a file, reporting each outcome
 * through local broadcasts. Work intents run one at a time on the worker thread through
 * onHandleIntent. A CANCEL intent is acted on at once in onStartCommand, which sets the volatile
 * cancelled flag and cancels the live loader or expander. setStatus writes each status change both
 * to a field and to private shared preferences, so the static helpers such as isLoadingOrExpanding
 * can read it from other components. A static current playlist is the input for EXPAND and SAVE
 * and is replaced after a successful load or expansion.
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

 public class Audio613070_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.caltatix.karolgsininternet.Audio613070.PlaylistManager.action.";

  private static final String BROADCAST_PREFIX = "com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.";
  
  public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

  public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String EXTRA_PREFIX = "com.caltatix.karolgsininternet.PlaylistManager.extra.";

  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_MANAGER = "com.caltatix.karolgsininternet.Audio613070.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  /**
   * Set only by a CANCEL intent and never cleared by any method here, so after a cancel every
   * later LOAD or EXPAND handled by this instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so the playlist stays available after this service instance stops once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;
  /**
   * A max age of 0 turns off the age check in loadPlaylist, because only a positive max age is
   * tested; an intent without this extra gets 24 hours instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio613070_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled or fails, when the file is stale or missing, or on an
   * IOException. In the cancelled and failed cases the status is left as the caller set it
   * (LOADING).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try {
        // The time is taken before loading, so age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return playlist;
        // Example: with maxAgeMillis 86,400,000 (24 h), a file stamped 25 h before now gives an
        // age of 90,000,000, which is greater than the limit, so the status becomes STALE.
        long age = now - this.loader.timestamp;
        // A positive max age rejects files that are older than it or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
          return playlist;
        }
        playlist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before the caller stores the playlist as current and sends the
        // loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * string is not the name of an enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if ((prefs == null) || (!prefs.contains(STATUS_PREF)))
      return status;
    return PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
  }
  
  /**
   * Built from the preferences name plus a dot. This differs from ACTION_PREFIX, which ends in
   * ".action.".
   */
  public static String getActionPrefix() {
    return PLAYLIST_MANAGER + ".";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
  }
  

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. Success
   * gives SAVED and a SAVED broadcast carrying the filename. An IOException gives ERROR_SAVING and
   * an error broadcast. Other exceptions propagate.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
	if (playlist == null || filename == null || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
	  return;
	}
	
    setStatus(PlaylistStatus.SAVING);
    // The save loader replaces the field, and onDestroy does not cancel it while the status is
    // SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        return;
    }
    catch (IOException e)	{
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so once this returns the static readStatus helpers see the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(STATUS_PREF, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status name is always attached; the filename and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public Audio613070_PlaylistManager() {
    super("Audio613070_PlaylistManager");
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
    // A loader is left alone during a save and is cancelled only while it is pending or running.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
	if (intent == null)
		return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, the default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation takes precedence over any result. The expander check also catches an
        // expander cancelled during an earlier EXPAND handled by this instance.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only when a load succeeds.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells why nothing was loaded, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
	  else if (playlist != null) {
	       String playlistId = playlist.id;
		   // All four ids are needed: getStringArray throws Resources.NotFoundException for an id
		   // that names no array, including the default 0.
		   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		   boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		   String filename = intent.getStringExtra(EXTRA_FILENAME);
		   // A null filename leaves saveAfterExpanding as it is, but savePlaylist then rejects the
		   // null with ERROR_SAVING.
		   if ("".equals(filename)) 
			   saveAfterExpanding = false;
		   
	       Playlist expandedPlaylist = null;
	       // The cancelled flag is checked once, before building, and this path returns without
	       // creating an expander.
	       if (this.cancelled) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, playlist.id);
	        return;
	       } else if (playlist != null) {
		        Resources resources = getResources();
		        if (resources != null) {
			        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			        if (this.expander != null) {
				        String[] files = resources.getStringArray(filesResId);
				        String[] titles = resources.getStringArray(titlesResId);
				        String[] descriptions = resources.getStringArray(descriptionsResId);
				        String[] trackTypes = resources.getStringArray(trackTypesResId);
				        // Metadata is copied from the current playlist; tracks come only from the
				        // four resource arrays.
				        this.expander.description = playlist.description;
				        this.expander.category = playlist.category;
				        this.expander.author = playlist.author;
				        this.expander.image = playlist.image;
				        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			        }
		        }
	       }
	       // A cancelled expander takes precedence even when build returned a playlist.
	       if ((this.expander != null) && (this.expander.isCancelled())) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, playlistId);
	       } else if (expandedPlaylist != null) {
	        setStatus(PlaylistStatus.EXPANDED);
	        // AudioService is notified before the current playlist is replaced and the EXPANDED
	        // broadcast is sent.
	        AudioService.onPlaylistExpanded(expandedPlaylist);
	        if (expandedPlaylist != null) {
		         Intent broadcastIntent = new Intent();
		         broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		         currentPlaylist = expandedPlaylist;
		         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		         this.broadcastManager.sendBroadcast(broadcastIntent);
	        }
	        // Saving happens after the EXPANDED broadcast, so the stored status then moves on to
	        // SAVING and then SAVED or ERROR_SAVING.
	        if (saveAfterExpanding) {
	        	savePlaylist(expandedPlaylist, filename);
	        }
	       } else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, playlistId);
		       }
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // If no current playlist exists, or the filename extra is missing or empty, savePlaylist
      // switches the status to ERROR_SAVING and broadcasts an error.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }    
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so the cancel takes effect even while onHandleIntent
    // is busy. The CANCEL intent is still passed to super and reaches onHandleIntent, which does
    // nothing with it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service leads to onDestroy, which cancels any loader or expander that is
      // still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
