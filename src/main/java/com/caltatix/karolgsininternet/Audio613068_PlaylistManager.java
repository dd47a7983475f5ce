package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlist loading, expansion and storage.
 */
public class Audio613068_PlaylistManager extends IntentService {
	
	// Action prefix for intents
	private static final String ACTION_PREFIX = "com.caltatix.karolgsininternet.Audio613068.PlaylistManager.";
	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.caltatix.karolgsininternet.Audio613068.PlaylistManager";
	// Prefix for extra data identifiers
	private static final String EXTRA_PREFIX = "com.caltatix.karolgsininternet.PlaylistManager.";
	// Action identifiers
	private static final String 
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD", 
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcast identifiers
	private static final String 
	BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Broadcast identifiers
	private static final String
	BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extra data identifiers for intents and broadcasts
	private static final String 
	EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
	EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// Currently loaded playlist
	private static Playlist currentPlaylist = null;
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Playlist loader
	private volatile Playlist.PlaylistLoader loader;
	// Playlist expander
	private volatile Playlist.PlaylistExpander expander;
	// Cancelled flag
	private volatile boolean cancelled;
	/**
	 * Local broadcast manager
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The name given to the superclass is used for the IntentService worker thread; every intent
	 * below is handled on that one thread, one at a time.
	 */
	public Audio613068_PlaylistManager() {
		super("Audio613068_PlaylistManager");
	}
	
	/**
	 * Creates an intent for a loading request
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Build the intent with the required action
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio613068_PlaylistManager.class);
		// Pass the name of the file to be loaded as the action required
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set default expiration time (0 means no expiration at all)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// Return the intent
		return intent;
	}

	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param filename Name of the file to load
	 * @param maxAge Maximum age in milliseconds of the stored playlist (0 or less means no limit)
	 * @return The loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null on cancellation, loader failure, a stale file or an exception, and the caller
		// reads null as "not loaded".
		Playlist loadedPlaylist = null;
		// Initialize loader
		loader = new com.caltatix.karolgsininternet.Playlist.PlaylistLoader();
		// Load the playlist
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the file's
				// age.
				long now = java.lang.System.currentTimeMillis();
				loader.load(this, filename);
				// If not cancelled or failed, check its age
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 90000000 ms before now gives an age of 90000000, which
					// exceeds a limit of 86400000 and marks the file STALE.
					long fileAge = now - loader.timestamp;
					// A timestamp later than now gives a negative age and also counts as stale,
					// but only when a limit is set; with maxAge 0 or less any age is accepted.
					if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.toPlaylist(this);
						// FRESH is set only after getPlaylist returns, so a reader never sees
						// FRESH without a playlist.
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						com.caltatix.karolgsininternet.AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the saved status. Does not broadcast it.
	 * @return The last known status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			// The stored text must match a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix for broadcast intents
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist, or a null or empty filename, this fails before any loader is built.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, and broadcastError then leaves out the filename
			// extra.
			broadcastError(filename, null);
			return;
		}
		
		// Set status
		setStatus(PlaylistStatus.SAVING);
		
		// Initialize loader
		loader = new com.caltatix.karolgsininternet.Playlist.PlaylistLoader(playlist);
		// Save the playlist
		if (loader != null) {
			try {
				// Save the playlist using the provided filename
				loader.save(this, filename);
				// Set status
				setStatus(PlaylistStatus.SAVED);
				// Create result intent 
				Intent saveDoneIntent = new Intent(); 
				// Set the action
				saveDoneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				// Set the category
				saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Pass the name of the file stored
				saveDoneIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcast success result
				broadcastManager.sendBroadcast(saveDoneIntent);
			} catch (IOException e) {
				e.printStackTrace ();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets and saves the status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the new status in memory
		this.status = status;
		// Save the status in shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new status as soon as this returns.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error broadcast in which it includes the last saved state
	 * (this.status) and the filename or playlist id.
	 * 
	 * @param filename 
	 * @param playlistId 
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create broadcast intent 
		Intent errorIntent = new Intent(); 
		// Set the action
		errorIntent.setAction(BROADCAST_ERROR);
		// Set the category
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Pass the status
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Pass the name of the file source of the error, if passed
		if (filename != null) {
			// Extras are added only when given, so receivers can test for their presence.
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Pass the id of the playlist source of the error, if passed
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast error result
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * @return The currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether this intent service is expanding a playlist
	 * @param context
	 * @return true if it is expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than a service instance, so it works without the
		// service running but reports the last saved value, which outlives the service.
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether this intent service is loading or expanding a playlist
	 * @param context
	 * @return true if it is loading or expanding a playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
	}

	/**
	 * Indicates whether this intent service is saving or expanding a playlist
	 * @param context
	 * @return true if it is saving or expanding a playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		// The broadcaster must exist before any intent is handled, because every result and error
		// is sent through it.
		super.onCreate();
		// Build our local broadcast manager instance
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override 
	public void onDestroy() {
		// Perform cleanup tasks
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; only a load is marked cancelled here.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is saved before the filename is checked, so isLoadingOrExpanding is true
				// from the moment handling starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms (24 hours) applies only when the extra is absent; createLoadIntent
				// always puts 0, which means no age limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (! "".equals(filename))) {
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Were the load or expand operations cancelled?
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// cancelled is never cleared in this class, so once it is set every later
						// load in this service instance ends here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Check if the playlist was loaded
						if (loadedPlaylist == null) {
							// Create broadcast intent 
							Intent loadingIntent = new Intent(); 
							// Set the action
							loadingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							// Set the category
							loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Pass the status of the operation
							loadingIntent.putExtra(EXTRA_STATUS, status.name());
							// Pass the name of the file that failed to be loaded
							loadingIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast non success result
							broadcastManager.sendBroadcast(loadingIntent);
						} else {
							// Create broadcast intent 
							Intent loadedIntent = new Intent(); 
							// Set the action
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							// Set the category
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist
							currentPlaylist = loadedPlaylist;
							// Pass the name of the file that was loaded
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							// Pass the id of the loaded playlist
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							// Broadcast success result
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					// A missing or empty filename is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once, so a change to it during expansion does not
				// affect this run.
				Playlist playlist = currentPlaylist; 
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get here the file and title resource ids used as parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource id extra leaves 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveExpanded = (! "".equals(filename)) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand current playlist (if loaded)
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Build an expander for the current playlist
						Resources resources = getResources();
						if ((resources != null)) {
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it from another thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Read the track data arrays from resources
								String filenameArray[] = resources.getStringArray(filesResId);
								String titlesArray[] = resources.getStringArray(titlesResId);
								String descriptionsArray[] = resources.getStringArray(descriptionsResId);
								String trackTypesArray[] = resources.getStringArray(trackTypesResId);
								// The expander takes start, end, step and gap from the source
								// playlist.
								expander.start = playlist.start;
								expander.end = playlist.end;
								expander.step = playlist.step;
								expander.gap = playlist.gap;
								// This runs on the worker thread, where a cancel request can
								// arrive at any time.
								expandedPlaylist = expander.addTracks(filenameArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Was the expand operation cancelled?
					if ((expander != null) && expander.isCancelled()) {
						// Cancellation is checked after expansion, so a result built after a
						// cancel is dropped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Check if the expanded playlist was obtained
						if (expandedPlaylist != null) {
							// EXPANDED is set before any save; a following save moves the status
							// through SAVING to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the audio service of the expanded playlist
							com.caltatix.karolgsininternet.AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcast the result
							if (expandedPlaylist != null) {
								// Create broadcast intent 
								Intent expandedIntent = new Intent(); 
								// Set the action
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								// Set the category
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set the current playlist
								currentPlaylist = expandedPlaylist;
								// Pass the id of the expanded playlist
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								// Broadcast success result
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// Check if the expanded playlist must be saved
							if (saveExpanded) {
								// Save the playlist using
								// the provided filename and update its local file
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Nothing is loaded, so the error carries neither a filename nor a playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist (if one loaded). Use
				// the provided filename and update its local file.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancelation is done in the onStartCommand() method
			}
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running load or expansion at once instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop both the loader and the expander
				if (loader != null) {
					// The state is set directly so that a load in progress sees the cancel through
					// isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service even with intents still queued, and
				// onDestroy then cancels the expander again.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
