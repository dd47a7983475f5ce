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

 /**
  * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
  * step's status is written to SharedPreferences so other components can query it through
  * readStatus, and each outcome is reported by local broadcast. CANCEL is handled in
  * onStartCommand, because queued intents only reach onHandleIntent after the current one
  * finishes.
  */
 public class Audio613070_PlaylistManager extends IntentService {
  private static final String ACTIONPREFIX = "com.caltatix.karolgsininternet.Audio613070.PlaylistManager.action.";

  private static final String BROADCASTPREFIX = "com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.";
  
  public static final String CANCEL_ACTION = ACTIONPREFIX + "CANCEL";
  public static final String EXPAND_ACTION = ACTIONPREFIX + "EXPAND";

  public static final String LOAD_ACTION = ACTIONPREFIX + "LOAD";
  public static final String SAVE_ACTION = ACTIONPREFIX + "SAVE";
  private static final String EXTRA_PREFIX = "com.caltatix.karolgsininternet.PlaylistManager.extra.";

  public static final String BROADCAST_ERROR = BROADCASTPREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTPREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTPREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX + "PLAYLIST_SAVED";
  public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
  public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
  public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_MANAGER = "com.caltatix.karolgsininternet.Audio613070.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander builder;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private static Playlist currentPlaylist;
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent(LOAD_ACTION, null, paramContext, Audio613070_PlaylistManager.class);
    localIntent.putExtra(FILENAME_EXTRA, paramString);
    // A max age of 0 turns off the age check in loadPlaylist, so a stored file of any age is
    // accepted. Without this extra, onHandleIntent would use a one-day default.
    localIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramMaxAgeMillis)
  {
    this.store = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.store != null)
    {
      PlaylistStatus localPlaylistStatus1 = PlaylistStatus.FRESH;
      try {
        long l1 = System.currentTimeMillis();
        this.store.load(this, paramString);
        // Returns null without changing status; the caller decides between a cancelled and a
        // not-loaded broadcast.
        if ((this.store.isCancelled()) || (this.store.hasFailed()))
          return localPlaylist;
        // Age in ms. For example, a file saved one hour ago gives 3,600,000.
        long l2 = l1 - this.store.timestamp;
        // A positive max age rejects files that are older than it or dated in the future
        if ((paramMaxAgeMillis > 0L) && ((l2 < 0L) || (l2 > paramMaxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          localPlaylist = null;
          return localPlaylist;
        }
        localPlaylist = this.store.toPlaylist(this);
        // FRESH is recorded only after toPlaylist succeeds, so a conversion error leaves the
        // earlier status.
        setStatus(localPlaylistStatus1);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContext)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContext.getSharedPreferences(PLAYLIST_MANAGER, 0);
    if ((localSharedPreferences == null) || (!localSharedPreferences.contains(STATUS_PREF)))
      return localPlaylistStatus;
    return PlaylistStatus.valueOf(localSharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
  }
  
  public static String getActionPrefix() {
    return PLAYLIST_MANAGER + ".";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
	currentPlaylist = paramPlaylist;
  }
  

  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING without writing
   * anything. On success, SAVED is broadcast with the file name.
   */
  private void savePlaylist(Playlist playlist, String paramString)
  {
	if (playlist == null || paramString == null || ("".equals(paramString))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
	  return;
	}
	
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistLoader(playlist);
    if (this.store == null)
      return;
    try {
        this.store.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(FILENAME_EXTRA, paramString);
        broadcastManager.sendBroadcast(localIntent);
        return;
    }
    catch (IOException e)	{
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(STATUS_PREF, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The status extra is read from the field, so callers set the error status first. File name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(STATUS_EXTRA, this.status.name());
    if (paramString1 != null)
      localIntent.putExtra(FILENAME_EXTRA, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(PLAYLIST_ID_EXTRA, paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContext) {
    return readStatus(paramContext) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContext)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContext);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContext)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContext);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A save in progress is left to finish so the file is not cut short; loads and expansions are
    // cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
        this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
	if (paramIntent == null)
		return;
    String action = paramIntent.getAction();
    if (LOAD_ACTION.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra(FILENAME_EXTRA);
      // Used when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
      long MaxAgeMillis = paramIntent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60L * 1000L);
      if (fileName == null || "".equals(fileName))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist localPlaylist = loadPlaylist(fileName, MaxAgeMillis);
        // Cancellation wins even when a playlist was loaded, so receivers get CANCELLED_LOADING
        // instead of PLAYLIST_LOADED.
        if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent2.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getCurrentPlaylist get this playlist.
            currentPlaylist = localPlaylist;
            localIntent2.putExtra(FILENAME_EXTRA, fileName);
            localIntent2.putExtra(PLAYLIST_ID_EXTRA, localPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent2);
          }
        }
        else
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // Carries STALE, NOT_FOUND or ERROR_LOADING, or whatever status remained if the loader
          // failed.
          localIntent1.putExtra(STATUS_EXTRA, this.status.name());
          localIntent1.putExtra(FILENAME_EXTRA, fileName);
          this.broadcastManager.sendBroadcast(localIntent1);
        }
      }
    }
    else if (EXPAND_ACTION.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the in-memory playlist, which is null until a load succeeds or
      // setCurrentPlaylist is called.
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
	  else if (localPlaylist1 != null) {
	       String pl_id = localPlaylist1.id;
		   // All four resource ids are required; getStringArray throws Resources.NotFoundException
		   // for an id that does not exist.
		   int i = paramIntent.getIntExtra(FILES_RES_ID_EXTRA, 0);
		   int j = paramIntent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
		   int k = paramIntent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
		   int m = paramIntent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
		   boolean bool = paramIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
		   String fname = paramIntent.getStringExtra(FILENAME_EXTRA);
		   // An empty file name turns off the save. A null name does not, and savePlaylist then
		   // reports ERROR_SAVING.
		   if ("".equals(fname)) 
			   bool = false;
		   
	       Playlist playlist = null;
	       if (this.cancelled) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, localPlaylist1.id);
	        return;
	       } else if (localPlaylist1 != null) {
		        Resources localResources = getResources();
		        if (localResources != null) {
			        this.builder = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
			        if (this.builder != null) {
				        String[] arrayOfString1 = localResources.getStringArray(i);
				        String[] arrayOfString2 = localResources.getStringArray(j);
				        String[] arrayOfString3 = localResources.getStringArray(k);
				        String[] arrayOfString4 = localResources.getStringArray(m);
				        this.builder.description = localPlaylist1.description;
				        this.builder.category = localPlaylist1.category;
				        this.builder.author = localPlaylist1.author;
				        this.builder.image = localPlaylist1.image;
				        playlist = this.builder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
			        }
		        }
	       }
	       // A cancel that arrives during the build takes precedence over the built playlist.
	       if ((this.builder != null) && (this.builder.isCancelled())) {
	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        broadcastError(null, pl_id);
	       } else if (playlist != null) {
	        setStatus(PlaylistStatus.EXPANDED);
	        AudioService.onPlaylistExpanded(playlist);
	        if (playlist != null) {
		         Intent localIntent = new Intent();
		         localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		         localIntent.addCategory("android.intent.category.DEFAULT");
		         // The expanded playlist replaces the current one before receivers are notified.
		         currentPlaylist = playlist;
		         localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		         this.broadcastManager.sendBroadcast(localIntent);
	        }
	        // Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or the
	        // save error.
	        if (bool) {
	        	savePlaylist(playlist, fname);
	        }
	       } else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, pl_id);
		       }
      }
    }
    else if (SAVE_ACTION.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(FILENAME_EXTRA));
    }
    else if (CANCEL_ACTION.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }    
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (CANCEL_ACTION.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
