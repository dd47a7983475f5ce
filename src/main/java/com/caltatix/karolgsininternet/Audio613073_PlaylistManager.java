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

/**Service that loads, saves and expands playlists.
 * Expanding builds a playlist from the file names, titles, descriptions and track types
 * held in String array resources.
 */
public class Audio613073_PlaylistManager
extends IntentService
{
	/**
	 * Actions and broadcasts start with getActionPrefix(); the extras below use a shorter prefix
	 * without "Audio613073".
	 */
	private static final String ACTION_LOAD =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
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
	private static final String PREFS_NAME =
		"com.caltatix.karolgsininternet.Audio613073.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**Maximum age used when a load intent carries none: 24 hours.*/
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static so the playlist outlives each service instance; IntentService instances stop after
	 * their queue drains, and later EXPAND and SAVE intents read this field.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private	volatile PlaylistStatus	status;
	private volatile Playlist.PlaylistLoader    loader; //intermediate process to load a playlist in this service
	private volatile Playlist.PlaylistExpander expander; //intermediate process to expand a playlist in this service
	//Set when a cancel request has been received.
	private volatile boolean		   cancelled;  
	private LocalBroadcastManager broadcastManager;

	/**Initialises a PlaylistManager.*/
	public Audio613073_PlaylistManager()
	{
		super("Audio613073_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**Create an intent to load a playlist with the given filename.
	 * @param context the context to create the intent in.
	 * @param filename the name of the file containing the playlist.
	 * @return An intent to load a playlist.
	 */
	static Intent createLoadIntent ( Context context, String filename)
	{
		// Explicit intent, so it can only reach this service.
		Intent loadIntent = new Intent
		(
			ACTION_LOAD, null, context, Audio613073_PlaylistManager.class
		);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		//Add extra for maximum age, in milliseconds.
		//A maximum age of 0 means the age is not checked.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**Loads the last saved playlist.
	 * 
	 * @param filename Name of the file to load the playlist from.
	 * @param maxAgeMilliseconds The maximum age of the loaded playlist in milliseconds.
	 * 							 If 0, age is ignored.
	 * @return The loaded Playlist, else null if loading or parsing failed 
	 * 		   or there's a maximum age and it was exceeded.
	 */
	private	Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// This local shadows the static loadedPlaylist; the static one is set by onHandleIntent
		// only after a successful load.
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load() so the age is measured from when the request started. With a
				// timestamp 1000 ms before this, the age is 1000; against 86400000 it is fresh.
				final long startTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageInMilliseconds = startTimeMilliseconds - loader.timestamp;
					// A maxAge of 0 or less skips the check. A negative age, meaning a timestamp
					// in the future, always counts as stale.
					if ( (maxAgeMilliseconds > 0) && 
						 ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeMilliseconds)) )
					{
						// Stale returns null, so the caller sends NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when cancelled, failed, stale or an exception was thrown.
		return loadedPlaylist;
	}

	/**Reads the playlist manager status saved in the preferences.
	 * 
	 * @param context Context to get the preferences from.
	 * @return The saved status, else UNKNOWN if none is saved.
	 */
	static PlaylistStatus getStatus ( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Stored values come only from setStatus as enum names; valueOf throws on any other
		// string.
		return ( (preferences != null) && preferences.contains(STATUS_PREF) )
			   ? PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()))
			   : status;
	}

	/**Returns the prefix used for the actions of the playlist manager.*/
	public static String getActionPrefix()
	{
		// Matches the start of every action and broadcast string in this class, for callers that
		// filter by prefix.
		return "com.caltatix.karolgsininternet.Audio613073.PlaylistManager.";
	}

	static void setLoadedPlaylist ( Playlist playlist )
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist ( Playlist playlist, String filename )
	{
		// A null or empty filename or a null playlist falls through to ERROR_SAVING and an error
		// broadcast.
		if ( (playlist != null) && (filename != null) && !"".equals(filename) )
		{
			setStatus ( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader ( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save(this, filename);
					setStatus ( PlaylistStatus.SAVED );
					Intent msgIntent = new Intent();
					msgIntent.setAction ( BROADCAST_PLAYLIST_SAVED );
					msgIntent.addCategory ( Intent.CATEGORY_DEFAULT );
					msgIntent.putExtra ( EXTRA_FILENAME, filename );

					broadcastManager.sendBroadcast ( msgIntent );
					// Returning here skips the error path below.
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		setStatus ( PlaylistStatus.ERROR_SAVING ); // This sets the prefs
		broadcastError ( filename, null );
	}

	/**Set the status of the playlist manager and save it in the preferences.
	 * 
	 * @param status One of the PlaylistStatus enum values.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The status is persisted so static callers such as isLoading can read it without this
		// instance. commit() writes synchronously, so a read right afterwards sees the new value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must set the status first; it goes into the broadcast so receivers can tell the
	 * cause apart.
	 */
	private void broadcastError ( String filename, String playlistId )
	{
		Intent msgIntent = new Intent();
		msgIntent.setAction ( BROADCAST_ERROR );
		msgIntent.addCategory ( Intent.CATEGORY_DEFAULT );
		msgIntent.putExtra ( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			msgIntent.putExtra ( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			msgIntent.putExtra ( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**Returns true if the PlaylistManager is currently expanding a playlist.
	 * 
	 * @param context Context to get the playlist status.
	 * @return true if expanding, else false.
	 */
	static boolean isExpanding ( ContextWrapper context )
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**Returns true if the PlaylistManager is currently loading or expanding a playlist.
	 * 
	 * @param context Context to get the playlist status.
	 * @return true if loading or expanding, else false.
	 */
	static boolean isLoading ( ContextWrapper context )
	{
		final PlaylistStatus status = getStatus ( context );
		// EXPANDING also counts as loading.
		return ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING))
			   ? true : false;
	}

	static boolean isSavingOrExpanding ( ContextWrapper context )
	{
		final PlaylistStatus status = getStatus ( context );
		return ((status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING)) ? true : false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
		// broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**Stops playlist manager.
	 * Do not call this function directly - an Android system calls it only.
	 */
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while saving, so an ongoing save can finish.
		if (    ( status != PlaylistStatus.SAVING ) && 
		     ( ( loader != null ) && ( loader.isRunning() || loader.isPending() ) )
		   )
		{
			//Stop the loader.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( ( expander != null ) && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**Called by system wherever a client uses the startService() function.
	 */
	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		// Runs on the worker thread, one intent at a time, in the order they arrived.
		if (intent != null)
		{
			Playlist	 playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before validation so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing; createLoadIntent always puts
				// 0, which turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra
				(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE
				);
				if ((filename == null) || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError ( filename, null );
					return;
				}
				//Stop if loading or expanding was cancelled.
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after the load returns, so a cancel received meanwhile overrides the
				// result.
				if (    ( (cancelled) ) ||  
				     ( ( loader != null ) && loader.isCancelled() ) ||
				     ( ( expander != null ) && expander.isCancelled() )
				   )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError ( filename, null );
					return;
				}
				// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader failed without throwing.
				if ( playlist == null )
				{
					Intent msgIntent = new Intent();
					msgIntent.setAction ( BROADCAST_PLAYLIST_NOT_LOADED );
					msgIntent.addCategory ( Intent.CATEGORY_DEFAULT );
					msgIntent.putExtra ( EXTRA_STATUS, status.name() );
					msgIntent.putExtra ( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast ( msgIntent );
					return;
				}
				if ( playlist != null )
				{
					Intent msgIntent = new Intent();
					msgIntent.setAction ( BROADCAST_PLAYLIST_LOADED );
					msgIntent.addCategory ( Intent.CATEGORY_DEFAULT );
					// The static playlist is replaced only on success; a failed load keeps the
					// previous one.
					loadedPlaylist = playlist;
					msgIntent.putExtra ( EXTRA_FILENAME, filename );
					msgIntent.putExtra ( EXTRA_PLAYLIST_ID, 
							     playlist.id  );
					broadcastManager.sendBroadcast ( msgIntent );
				}
			} // load
			else if ( ACTION_EXPAND.equals ( action ) )
			{
				// Needs a playlist from an earlier LOAD or from setLoadedPlaylist.
				setStatus ( PlaylistStatus.EXPANDING );
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if ( loadedPlaylist == null )
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING );
					broadcastError ( null, null );
					return;
				}
				final String playlistId = loadedPlaylist.id;
				// Each of the four ids must name an existing string-array resource; 0 is used when
				// the extra is missing.
				final int filesResId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
				final int descsResId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra (
					EXTRA_TRACK_TYPES_RES_ID, 0
				);
				String filename = intent.getStringExtra ( EXTRA_FILENAME );
				// Saves only when SAVE_AFTER_EXPANDING is true and the filename is not empty. A null
				// filename passes here and savePlaylist rejects it with ERROR_SAVING.
				final boolean save = ( ( ! "".equals ( filename ) ) &&
				     intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false ) )
					   ? true : false;
				if ( cancelled )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError ( null, loadedPlaylist.id );
					playlist = null;
					return;
				}
				else
				{
					final Resources resources = getResources();
					if ( resources == null )
					{
						playlist = null;
					}
					else
					{
						expander = new Playlist.PlaylistExpander ( loadedPlaylist.id, loadedPlaylist.name );
						if ( expander == null )
						{
							playlist = null;
						}
						else
						{
							final String[] files = resources.getStringArray ( filesResId );
							final String[] titles = resources.getStringArray ( titlesResId );
							final String[] descs = resources.getStringArray ( descsResId );
							final String[] trackTypes = resources.getStringArray ( trackTypesResId );
							// Playback state is copied so the expanded playlist keeps the same
							// index, position and modes.
							expander.currentIndex = loadedPlaylist.currentIndex;
							expander.shuffleMode = loadedPlaylist.shuffleMode;
							expander.currentPosition = loadedPlaylist.currentPosition;
							expander.repeatMode = loadedPlaylist.repeatMode;
							playlist = expander.addTracks ( files, titles, descs, trackTypes ).build();
						}
					}
				}
				// Checked after expand() returns, so a cancel overrides a finished expansion.
				if ( ( expander != null ) && expander.isCancelled() )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError ( null, playlistId );
					return;
				}
				if ( playlist != null )
				{
					setStatus ( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded(playlist);
					if ( playlist != null )
					{
						Intent msgIntent = new Intent();
						msgIntent.setAction ( BROADCAST_PLAYLIST_EXPANDED );
						msgIntent.addCategory ( Intent.CATEGORY_DEFAULT );
						// Later SAVE and EXPAND intents use the expanded playlist.
						Audio613073_PlaylistManager.loadedPlaylist = playlist;
						msgIntent.putExtra ( EXTRA_PLAYLIST_ID, 
						     playlist.id );
						broadcastManager.sendBroadcast ( msgIntent );
					}
					//Save if required.
					if ( save ) savePlaylist ( playlist, filename );
				}
				else
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING );
					broadcastError ( null, playlistId );
				}
			} // expand
			else if ( ACTION_SAVE.equals ( action ) )
			{
				// Saves whatever the static playlist holds; if that is null, the result is
				// ERROR_SAVING.
				setStatus ( PlaylistStatus.SAVING );
				savePlaylist (
				  loadedPlaylist, intent.getStringExtra ( EXTRA_FILENAME )
				);
			} //save
			else if ( ACTION_CANCEL.equals ( action ) )
			{
				//No action required; cancelling is handled in onStartCommand.
			}
		} //if (intent != null)
	} //onHandleIntent(android.content.Intent)

	/**Called when a client calls the function startService(Intent).
	 * Handles:
	 * {@link #ACTION_CANCEL}.
	 * @param intent The intent with the action.
	 * @param flags Passed on to the super class.
	 * @param startId Passed on to the super class.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The cancel intent is still queued by super.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				//Cancel any running loader and expander.
				if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( expander != null ) expander.cancel();
				// onDestroy then checks the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
