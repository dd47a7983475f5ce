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
 * Background service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio613066_PlaylistManager extends IntentService {
    /**
     * In-memory copy; setStatus also persists it so the static readers can see it from other
     * components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced after a successful LOAD or EXPAND; SAVE writes whatever is held here when it runs.
     */
    private static Playlist currentPlaylist; // playlist shared between this service and its callers
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL start command and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
	public Audio613066_PlaylistManager() {
		super("Audio613066_PlaylistManager");
	}

    public static String getActionPrefix() {
		return "com.caltatix.karolgsininternet.Audio613066.PlaylistManager.";
	}

	// ---- Intent-building helpers for caller methods -----------

	/**
     * Builds an intent that makes this service load the given playlist file without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent();
		i.setAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.LOAD");
		i.setClass(context, Audio613066_PlaylistManager.class);
		i.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
		// 0 means no age limit; without this extra, onHandleIntent would default to one day.
		i.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	// ----- Básic accessors ---------

    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper context) {
		// An expansion counts as loading too.
		PlaylistStatus priorStatus = readStatus(context);
		return priorStatus == PlaylistStatus.LOADING || priorStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus priorStatus = readStatus(context);
		return priorStatus == PlaylistStatus.SAVING || priorStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist list) { currentPlaylist = list; }

    /**
     * UNKNOWN when nothing was stored yet; a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.caltatix.karolgsininternet.Audio613066.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

    // ------- Override Base Class Methods --------

	/**
     * Create the playlist manager service.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load or expansion before the service goes away; a running save is left alone.
     */
    @Override
    public void onDestroy() {
		// A running save is left to finish; an expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
     *
     * @param intent the Intent after startService is called.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs these one at a time on its worker thread, so each action sees the
			// status the previous one left.
			if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME");
				// 86400000 ms = 24 h, used only when the extra is absent.
				long maxAge = intent.getLongExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// playlist will be null if an exception was thrown, or the load was cancelled because the file is too old
					// if the file was older than maxAge, status will be set to PlaylistStatus.STALE
					// null result has no effect if we're running a cancel
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is checked first, so a cancelled request reports
						// CANCELLED_LOADING even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds what loadPlaylist() set: NOT_FOUND, STALE or ERROR_LOADING; if the loader
						// failed without throwing it is still LOADING.
						notLoadedIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else {
						if (playlist != null) { // signal load finished
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers reading getCurrentPlaylist()
							// get the new list.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;				
				if (playlist != null) {
					final Playlist expanded;
					String playlistId = playlist.id;
					// All four ids must name string arrays; each defaults to 0 when its extra is
					// absent.
					int filesResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME");
					// Needs the flag and a filename other than ""; a null filename passes here and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					}
					else if (playlist == null) {
						expanded = null;
					}
					else {
						Resources resources = getResources();
						if (resources == null) {
							expanded = null;
						}
						else {
							// Kept in the field so a CANCEL in onStartCommand or onDestroy can
							// stop it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander == null) {
								expanded = null;
							}
							else {
						        String[] filesArray = resources.getStringArray(filesResId);
								String[] nameArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionResId);
								String[] typeArray = resources.getStringArray(trackTypeResId);
	
						        // Metadata comes from the old playlist; only the tracks come from
						        // the resource arrays.
						        expander.description = playlist.description;
						        expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
						        expanded = expander.addTracks(filesArray, nameArray, descriptionArray, typeArray).build();
							}
						}
					}
					// Cancellation wins over a built result, which is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded list; currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) { // signal expand finished
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is not the final status.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			}

			else if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME"));
				 // send PlaylistStatus.SAVED notification inside savePlaylist method
			}

			else if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.CANCEL".equals(action)) {
				// All cancel work happens in onStartCommand; the queued intent only has to be
				// consumed.
				;
			}
		}
	}

    /**
     * A CANCEL request stops any running load or expansion right away instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it reaches a load or
		// expansion already running.
		if (intent != null && "com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id ends the service even with intents still queued;
			// onDestroy then cancels again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
	/**
     * Reads the playlist file and updates the status accordingly.
     * @param filename name of the playlist file we're loading
     * @param maxAge age in milliseconds that the file may have before it counts as stale; no limit when 0 or less.
     * @return the loaded playlist, or null if it could not be loaded or is stale.
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Stored in the field so a cancel can reach it during readFile.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		    result = null;
		else {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled or failed without an exception: result stays null and status is left
				// as it was.
				if (loader.isCancelled() || loader.hasFailed()) {
					; // cancelled
				}
				else {
					long fileDate = loader.timestamp;
					// With maxAge 86400000 and a file modified 2 h ago, fileAge is 7200000, so the
					// list is fresh; a future timestamp gives a negative age, stale unless maxAge
					// <= 0.
					long fileAge = now - fileDate;
					if (maxAge <= 0 ||
							(fileAge >= 0 &&
							fileAge <= maxAge)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before currentPlaylist is updated by onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					}
					else { // file is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
		
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
     * Saves the playlist when there is data to save, then set status to SAVED.
     * If playlist or filename is null or "", or writing fails, set status to ERROR_SAVING
     * and broadcast an error instead.
     * @param listToSave playlist to save.
     * @param filename name of file to save to.
     */
	private void savePlaylist(Playlist listToSave, String filename) {
		if ((listToSave == null) || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy won't cancel it while status is SAVING, but a
			// CANCEL start command will.
			loader = new Playlist.PlaylistLoader(listToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename); // write current list to file
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
     * Sets status and writes to shared preferences
     * @param s The value to write as the new status
     * */
    private void setStatus(PlaylistStatus s) {
		status = s;
        // saving status in preferences
        SharedPreferences settings = getSharedPreferences("com.caltatix.karolgsininternet.Audio613066.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString("STATUS", s.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error notification.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
		error.setAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at broadcast time, so callers must call setStatus before
		// broadcastError.
		error.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(error);
    }
}
