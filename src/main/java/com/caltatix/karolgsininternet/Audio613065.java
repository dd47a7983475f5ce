package com.caltatix.karolgsininternet;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so the adapter reports back by row position rather than by item.
 */
public class Audio613065 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;

	/**
	 * The three storage request codes serve both as the value kept in pendingPermissionRequest and
	 * as the requestCode given to requestPermissions, so onRequestPermissionsResult can map a
	 * result back to a sound type; 50 is the startActivityForResult code for the write-settings
	 * screen and must stay distinct from them.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

	// Sound types handed to SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * getSoundTypeName accepts only these three values and throws IllegalArgumentException for any
	 * other, for example 3, so callers must pass one of these constants.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; preparing
	 * DIALOG_PROGRESS is what starts the metadata fetch, and its result is shown through
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * These initial values stay in use until applyThemeColor assigns real colors; with the -1
	 * argument it leaves primaryColor unchanged when the toolbar theme id resolves to 0.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int controlsBackgroundColor;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 in either field means no ringtone request is waiting. Both are set together when a
	 * request starts and reset together after a permission result, a denial or a cancelled dialog,
	 * and onActivityResult continues only when both differ from -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed and
	 * reset to -1 by whichever of onServiceConnected and refreshPlaylistView first finds both the
	 * playlist and the service available.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * True from the bindService call until onStop; together with serviceBound it stops onStart
	 * from binding twice and lets onStop unbind even when the connection has not arrived yet.
	 */
	private boolean serviceBinding = false;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Set when showRefreshOption runs before the options menu exists; onCreateOptionsMenu then
	 * applies the progress view. It is saved in the instance state so a recreated activity still
	 * shows the pending progress.
	 */
	private boolean progressStartPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
	 * for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean cacheServiceBound;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it. onCreate reads the restored value to load the saved playlist with a maximum age of
	 * 0 instead of one day.
	 */
	boolean showingTrackInfo;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	/**
	 * View inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * These views are looked up lazily by their setters; onStop and playTrackAt null
	 * trackTitleView so the next call finds the view again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean serviceBound = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, which lets
	 * metadata callbacks touch dialogs safely from wherever they are called.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * -1 means not resolved yet; configureControls fills it once from AppInfo.getThemeId, and the
	 * share paths pass it to AppInfo.get for the fallback text.
	 */
	int appNameId = -1;

	// whether the blinking current time is shown on the next blink
	private boolean blinkOn = false;

	/**
	 * Feature switches for the share action and the context menu entries; none is reassigned in
	 * this class, so each keeps its initial value.
	 */
	private boolean shareActionEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	/**
	 * True when the playlist has to come from the PlaylistManager service instead of being built
	 * directly; onRestart and onStop only reload or save the playlist file when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * Null until onServiceConnected and again after onDestroy, so every use first checks it;
	 * cacheBinding is only cleared when the cache connection drops.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheBinding;

	/**
	 * Text shown by the track info dialog, written by populateTrackInfo and read by
	 * onPrepareDialog; all of it is saved in the instance state so the dialog can be rebuilt with
	 * the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value when DIALOG_PROGRESS is prepared
	 * starts a fetch for it, and it is saved as a Parcelable so recreation can resume it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	InfoTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed; volatile so a write from a callback
	 * is visible to the thread that later checks it in isNewBadHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * One Toast is reused by showToast so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Lower-casing "Audio" and appending "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	protected RecyclerView recyclerView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio613065_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position and player state written by
	 * savePlaybackPosition.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.caltatix.karolgsininternet.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When preferences are available, the stored name, or OFF if none was stored, decides the
	 * result; the playlist, service and OFF fallbacks apply only when no preferences object was
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		String repeatModeString;
		if (prefs != null) {
			repeatModeString = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
			// constant name, so only names written by setRepeatMode should ever be stored under
			// this key.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getSavedRepeatMode for the shuffle mode: the stored PLAYLIST_MODE name, or
	 * SEQUENTIAL if none was stored, converted with valueOf, with the playlist, service and
	 * SEQUENTIAL fallbacks used only when no preferences object exists.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode playlistMode = null;
		String playModeString;
		if (prefs != null) {
			playModeString = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playModeString);
		}
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Writes the list position always, and the playback state and current index only when a
	 * playlist exists; commit writes synchronously, which matters because it runs from onPause and
	 * before a refresh.
	 */
	private void savePlaybackPosition() {
		int first;

		if (layoutManager != null) {
			// NO_POSITION is returned when no row is completely visible, for example when a single
			// row is taller than the list, and is stored as 0 so refreshPlaylistView scrolls to
			// the top.
			first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
				first = 0;
			// Activity-private preferences, read back by refreshPlaylistView under the "listIndex"
			// key.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate used by the controls, the receivers and the seek bar: state coming from a service that
	 * plays some other playlist must not change this screen.
	 */
	private boolean isServicePlayingPlaylist() {
		if ((audioService != null) && (playlist != null))
			return playlist.isSamePlaylist(audioService.getPlaylist());
		else
			return false;
	}

	/**
	 * Order matters here: controls and the list are set up before any saved status text is
	 * restored, because setTrackTitleText and refreshPlaylistView rely on the inflated controls,
	 * the RecyclerView and its layout manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Broadcasts from the audio, ringtone and playlist services arrive through this manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio613065_activity_title);

		// configureControls also creates layoutManager, which refreshPlaylistView needs to restore
		// the list position.
		configureControls();

		// true if the track info dialog was shown or being prepared before recreation
		boolean trackInfoPending;

		// If we have a previously-saved Bundle, restore some minor activity state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// Keys read here must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// An intent may tell which track should be played
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load default playlist file if we haven't loaded it already.
		if (!Audio613065_PlaylistManager.isLoadingOrExpanding(this)) {
			// The track types and files arrays decide whether a service pass is needed; a
			// non-expandable playlist is built synchronously from the arrays in the else branch.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio613065_track_types, R.array.Audio613065_track_files);

			if (playlistExpandable) {
				// Set this flag so our Options Menu will let user refresh the playlist
				needRefreshAction = true;

				// Accept a saved playlist up to one day old, unless track info was being shown
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !trackInfoPending)
					maxAgeMillis = 86400000L;
				// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
				// second makes PlaylistManagerReceiver expand the playlist from resources instead.
				loadPlaylistFile(maxAgeMillis);
			} else {
				// asset-based playlist, so it can be used
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The playlist path must match the one used in expandPlaylistFromResources, since
				// both describe the same playlist.
				expander.playlistPath = "Audio613065/playlist_1056546_683406_613065";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
					R.array.Audio613065_track_files,
					R.array.Audio613065_track_titles,
					R.array.Audio613065_track_descriptions,
					R.array.Audio613065_track_types);
				tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				// The built playlist starts in the modes the user last chose, taken from the saved
				// preferences.
				tracksExpander.shuffleMode = getSavedPlaylistMode();
				tracksExpander.repeatMode = getSavedRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();

				// No broadcast will arrive for a playlist built here, so the list is filled at
				// once.
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, for example when the activity was recreated during a
			// load; only on a fresh start are the flags recomputed, because otherwise the restored
			// values already hold them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio613065_track_types, R.array.Audio613065_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu does not exist yet, so showRefreshOption only sets
			// progressStartPending, and onCreateOptionsMenu applies the progress view later.
			if (Audio613065_PlaylistManager.isExpanding(this))
				showRefreshOption();
		}

		// Set activity to use the music volume stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show an ad if necessary
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the color to be derived from the toolbar theme; onToolbarSwatchReady may
		// apply an explicit color later.
		applyThemeColor(-1);
	}

	/**
	 * Only the write-settings screen's result is handled here; resultCode is not trusted, the
	 * permission is checked again instead, and when it is granted the remembered request continues
	 * with the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
			// User may or may not have enabled required permission ...
			if (canWriteSystemSettings()) {
				// Both fields must still be set, so a request already cancelled through the dialog
				// does not continue.
				if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
					requestStoragePermissionThen(pendingPermissionRequest, pendingPermissionTrack);
			} else {
				// user denied required permission
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every track info field is saved even when the dialog is closed, so a progress dialog
	 * restored after recreation still has the values it needs.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is shown; otherwise
		// it is not saved, and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Runs on every return to the foreground: binding to the service and registering the three
	 * receivers here pairs with their removal in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// If the service is not connected yet, refreshControls below shows the disabled, no-track
		// state until onServiceConnected refreshes the controls again.
		if (!serviceBound && !serviceBinding) {
			// Not connected to service yet, so bind to it.
			serviceBinding = true;
			Intent intent = new Intent("com.caltatix.karolgsininternet.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive broadcasts from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// nulls the field, so the next onStart registers it again without creating duplicates.
			IntentFilter intentFilter = new IntentFilter("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Receive broadcasts from the app's Set Ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.caltatix.karolgsininternet.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Receive broadcasts from the app's PlaylistManager service
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Updates the controls with whatever is known now; after a config change the service may
		// already be bound.
		refreshControls();
	}

	/**
	 * Called each time a managed dialog is about to be shown, including after recreation, so
	 * DIALOG_TRACK_INFO is refilled from the fields and DIALOG_PROGRESS restarts a fetch for any
	 * pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv;
					View head;
					View line;

					// Set displayed fields accordingly -- or hide them if not used
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						final String none = getString(R.string.track_has_no_title);
						String source;
						// A null or empty title falls back to the track_has_no_title string, so
						// the title line is never blank.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							source = trackInfoTitle;
						else
							source = none;
						tv.setText(source);
					}

					head = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section is a heading, a separator line and a text view shown
					// or hidden together; populateTrackInfo sets artist, album and year to empty
					// strings, so those three sections are hidden after any fetch.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					head = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					head = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					head = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					head = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore the scroll Y position that was in effect for the Track Info
							// window, when it was previously open.
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is deferred with post instead of being done at once, so
							// it runs after the current layout pass, when the restored description
							// already has a height to scroll into.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;

			// Preparing the progress dialog starts the fetch: live streams query the network
			// unless they failed last time, assets are read through a file descriptor, and other
			// items are read as local files; each route ends in showTrackInfo.
			case DIALOG_PROGRESS:
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					// For a stream whose uri equals lastBadHtml, the network is not asked again
					// and the dialog shows what the item already knows.
					if (item.type.isLiveStream()) {
						// if the stream is the one that last failed (bad html file), don't
						// call the server again; simply show the dialog without metadata.
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;

							// On failure the uri is stored in lastBadHtml before showTrackInfo, so
							// a second request for the same stream skips the network.
							InfoTask.Callback callback = new InfoTask.Callback() {
								@Override
								public void getMetadataCompleted(ShoutcastMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void getMetadataFailed() {
									// remember the stream so the server isn't asked again for it
									lastBadHtml = item.uri;
									showTrackInfo(item, ShoutcastMetadata.empty());
								}
							};

							// start background task that will get the metadata
							Downloader task = new Downloader(callback);
							// Kept in pendingTask so cancelling the progress dialog or destroying
							// the activity can stop the download.
							pendingTask = task;
							task.execute(item.uri);
						} else {
							// ShoutcastMetadata.empty() is the reference that populateTrackInfo
							// treats as no metadata, so only the title and description appear.
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					} else {
						// get metadata from local file
						pendingTrackItem = item;

						InfoTask.Callback callback = new InfoTask.Callback() {
							@Override
							public void getMetadataCompleted(ShoutcastMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void getMetadataFailed() {
								// A null metadata argument is also treated as no metadata by
								// populateTrackInfo.
								showTrackInfo(item, null);
							}
						};

						// Assets and other files need different readers: an asset is opened
						// through the AssetManager, any other uri is passed to FileTrackInfoTask
						// as text.
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							pendingTask = task;
							try {
								// Get full path name for the asset
								String filename = item.uri;
								// The playlist folder prefixes the asset name: folder "tracks" and
								// uri "song.mp3" give "tracks/song.mp3", while a null or empty
								// folder leaves the uri unchanged.
								String assetFolder = playlist != null ? playlist.folder : null;
								if ((assetFolder != null) && !"".equals(assetFolder))
									filename = assetFolder + "/" + filename;
								// openFd throws IOException when the asset is missing or cannot be
								// opened by descriptor, which leads to the catch below.
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(afd);
							} catch (IOException e) {
								// Could not open input file
								e.printStackTrace();
								// The pending state is cleared and the same steps as showTrackInfo
								// are posted with null metadata, so the user still sees the title
								// and description.
								pendingTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											populateTrackInfo(item, null);
											trackInfoScrollY = 0;  // reset scroll position
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileTrackInfoTask task = new FileTrackInfoTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Nothing is pending, for example after recreation cleared the item, so the
					// dialog being prepared is removed right after it is shown.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Fills the track info fields from the item and optional stream metadata. With a song title
	 * reported, a track "Radio One" playing "Tune" gets the title "Radio One", two line
	 * separators, then "Tune"; an empty song title keeps just the track title.
	 */
	private void populateTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		final String delimiter = System.getProperty("line.separator");
		// ShoutcastMetadata.empty() is compared by reference, so only that exact instance counts as
		// no metadata.
		if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
			// If the stream reports a title, show it below the track's title
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + delimiter + delimiter +
					metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, joined by the platform line separator.
			StringBuilder shoutcastBuilder = new StringBuilder();
			// Any nonzero streamStatus counts as online; only 0 shows offline.
			shoutcastBuilder.append(getString(
				metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcastBuilder.append(delimiter);

			shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
				metadata.currentListeners, metadata.uniqueListeners));
			shoutcastBuilder.append(delimiter);

			shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			shoutcastBuilder.append(delimiter);

			shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			shoutcastBuilder.append(delimiter);

			shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

			trackInfoShoutcast = shoutcastBuilder.toString();
		} else {
			// cannot get metadata, so show whatever little we already know
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every call, and only the description comes from
		// the item, so these fields never keep values from a previously shown track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Track-info steps the $17/$18 callbacks take: drop the finished task, scroll to the top,
	// drop the pending item.
	static void clearTrackInfoTask(Audio613065 owner) { owner.pendingTask = null; }
	/**
	 * Resetting to 0 makes the next opening of the dialog start at the top.
	 */
	static void resetTrackInfoScroll(Audio613065 owner) { owner.trackInfoScrollY = 0; }
	static void clearPendingTrackItem(Audio613065 owner) { owner.pendingTrackItem = null; }

	/**
	 * The pending state is cleared at once on the calling thread, so a later cancel of the
	 * progress dialog finds no task; the dialog work itself is posted to uiHandler to run on the
	 * main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		pendingTask = null;
		pendingTrackItem = null;
		// Removing DIALOG_PROGRESS before showing DIALOG_TRACK_INFO keeps the two dialogs from
		// overlapping.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					// populate trackInfo fields from item and metadata, then show them
					populateTrackInfo(item, metadata);
					trackInfoScrollY = 0;  // reset scroll position
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml: with lastBadHtml "s1", uri "s1" gives
	 * false and the network fetch is skipped, while uri "s2" gives true.
	 */
	private boolean isNewBadHtml (String filename) {
		return filename != null && !filename.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are created once and reused until removeDialog; DIALOG_PROGRESS is removed
	 * after each fetch so the next request creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				// A fresh view is inflated each time the dialog is created, and trackInfoView
				// points to it so onPrepareDialog and onSaveInstanceState work on the view
				// currently shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo so a later state save does
							// not reopen the dialog after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running fetch with interruption and drops the pending item;
				// when no task is running, the dialog closes without further work.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	// Sets up the music controls and the track list
	private void configureControls() {
		// enable media controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated once here; when inflation gives no view, the stub is hidden so no
		// empty space remains.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated root has in its own layout instead of replacing
			// it with the stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView: it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getThemeId(this);
	}

	/**
	 * Handle onClick events for the music controls
	 */
	@Override
	public void onClick (View v) {
		// Play and pause need a bound service; previous and next command the service when it plays
		// this playlist, otherwise they only move the local playlist's cursor and redraw the list.
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// start playing the music
			startAudio();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			// The service supplies its own action strings, and the intent is addressed to the
			// service's class, so the command arrives through onStartCommand.
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// Without the service on this playlist, the move only changes the highlighted row;
			// nothing plays until play is pressed.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes, judged by the saved preference rather than by the
			// playlist's field.
			if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced with a
			// toast.
			Playlist.RepeatMode mode = getSavedRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Takes the service from the binder, refreshes the controls and reconciles playlists before
	 * any pending auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = ((ServiceBinder<AudioService>)binder).serviceReference.get();
			serviceBound = true;

			refreshControls();
			// A paused player on this playlist makes the current time blink, as it would have had
			// the pause happened while visible.
			if ((audioService != null) && isServicePlayingPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTitleBlink();
			}

			// make sure service is playing last playlist
			if ((playlist != null) && (audioService != null)) {
				// An empty service gets this screen's playlist; a service holding the same
				// playlist is kept and its instance replaces the local one, so both refer to one
				// object; a different non-empty playlist stays untouched.
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					// send "our" playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestartRequested(false);
				} else {
					// Keep service's playlist if it is same as current one
					if (playlist.isSamePlaylist(serviceList)) {
						// Adopting the service's instance keeps its current index and playback
						// state, and the adapter is pointed at the same object so rows show that
						// state.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setRestartRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// if we need to start playing now, do that before we return.
				if (autoPlayTrack >= 0) {
					// Auto-play starts only once the service and the playlist are both present;
					// the request is then cleared so it runs once.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// update shuffle and repeat indicators
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service; the cache file is selected and merged as soon as the
	 * connection arrives.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// selectFile runs before mergeCache, so the merge goes into the selected file.
			audioCacheService = ((ServiceBinder<AudioCacheService>)binder).serviceReference.get();
			cacheServiceBound = true;

			// initialize cache service from previously saved cache state
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio613065_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping cacheBinding together with the flag keeps no stale binding after the
			// service goes away.
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	// Makes the current time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current blinkOn value and then flips it, so the time
			// alternates visible and invisible; stopTitleBlink restores VISIBLE.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms through the seek bar while the service is playing; it stops
	 * once playback stops or onStop has nulled the seek bar.
	 */
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run () {
			if (audioService != null) {
				if (seekBar == null)
					return;

				// -1 means the service has no position; the label then shows "0:00".
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				// Stopping the repetition when playback ends keeps the runnable from polling a
				// stopped player.
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	private SeekBar seekBar;

	/**
	 * Update all visual elements, including progress bar and track title
	 */
	private void refreshControls() {
		// update track progress indicator
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Two states: when the service plays this playlist, the bar, times and title follow it and
		// seeking is enabled; otherwise every control is reset to the disabled, no-track state.
		if (seekBar != null) {
			if ((audioService != null) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is replaced only when no title view is cached yet, no status
					// exists, or the status is still the no_track text, so an error message shown
					// earlier is kept.
					if ((trackTitleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1)
						setTotalTimeText(TimeFormatter.format(total));
					else
						setTotalTimeText("0:00");
					// Starts the once-a-second progress updates only while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// configure user interactivity
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						// Only drags by the user seek, and only while the service still plays this
						// playlist at the moment of the change; the time label follows the thumb
						// either way.
						if (fromUser && (audioService != null)) {
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Clearing the blink and redrawing the list removes any state left from a playlist
				// the service no longer plays.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The pause button is shown only when the service plays this playlist; otherwise play is
	 * shown, so exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		if (isPlaying && isServicePlayingPlaylist())
			showPause = true;
		else
			showPause = false;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Sends the playlist to the service and starts its current track
	private void startAudio() {
		// Precondition: audioService is non-null, which onClick checks. The track index is the
		// playlist's current index, or 0 when there is no playlist.
		int trackIndex = 0;

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		if (playlist != null)
			trackIndex = playlist.getCurrentIndex();
		startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
				.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", trackIndex)
				.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0));
	}

	/**
	 * Maps a sound type to its string for user messages; see the rule on the constants for values
	 * outside the three types.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;

		switch (soundType) {
			case SOUND_TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		return getString(nameId);
	}

	private void setTrackTitleText(String s) {
		// statusText is stored even when the view cannot be found, so saving, restoring and later
		// comparisons still see the latest text.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Puts the bar and the current time back to the start, used when the player reports Stopped.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void expandPlaylistFromResources() {
		// The EXPAND request passes resource array ids rather than their contents, and asks the
		// service to save the result to the JSON file afterwards.
		Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio613065_PlaylistManager.class);
		// A playlist with the path, load mode, saved modes and owner class but no tracks is handed
		// over through setLastPlaylist before the service starts, so the manager works on it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistPath = "Audio613065/playlist_1056546_683406_613065";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedPlaylistMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		// setLastPlaylist is the channel between this activity and the manager service: the
		// playlist goes in before SAVE or EXPAND, and the result comes back out in
		// PlaylistManagerReceiver.
		Audio613065_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio613065_track_files);
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio613065_track_titles);
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio613065_track_descriptions);
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio613065_track_types);
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613065_playlist.json");
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
		// hides it.
		showRefreshOption();
	}

	/**
	 * The adapter is created once and later only switched to the new playlist; the list then
	 * scrolls to the saved position and any pending auto-play starts.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// (re)load the list with a playlist's track data
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio613065));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to first position that was visible when saving activity state
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The saved index comes from savePlaybackPosition; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex",  0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// If an automatic playback had been requested, go for it now.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean serviceIsPlaying;
					serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// Plays only when the service is stopped, or paused on another playlist, so a
					// paused track of this playlist is not restarted; with the service absent,
					// autoPlayTrack stays set for onServiceConnected.
					if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaying))
						playTrackAt(autoPlayTrack);
					// Cleared whether or not playback started, so a later refresh does not play
					// again.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean serviceIsPlaying;
					serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaying))
						playTrackAt(0);
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Saving passes the playlist through setLastPlaylist; the PLAYLIST_SAVED answer needs no
	 * action.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.SAVE",
				null, this, Audio613065_PlaylistManager.class);
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613065_playlist.json");
		Audio613065_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is passed on to the manager; onCreate uses one day or 0, and onRestart one day.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.action.LOAD",
				null, this, Audio613065_PlaylistManager.class);
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613065_playlist.json");
		intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text for a track. Title "Song" with artist "A" and year "1999" but no album
	 * gives "Song (A, 1999)"; a stream appends a space and its uri; with no title the uri alone is
	 * used; the result is wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem what) {
		String result = "";
		if (what != null) {
			String title = what.title;
			if (title != null && title.length() > 0) {
				final String artist = what.artist;
				final String album = what.album;
				final String year = what.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				boolean haveExtraData = haveArtist || haveAlbum || haveYear;
				result = title;
				if (haveExtraData) {
					result += " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum)
							result += ", " + album;
						if (haveYear)
							result += ", " + year;
					} else if (haveAlbum) {
						result += album;
						if (haveYear)
							result += ", " + year;
					} else if (haveYear) {
						result += year;
					}
					result += ")";
				}
				// Streams get their location appended so the recipient can open it.
				if (what.isStream()) {
					if (result.length() > 0)
						result += " ";
					result += what.uri;
				}
			} else {
				// No title; describe the item by its location
				final String location = what.uri;
				// An item with neither title nor uri yields an empty description inside the
				// listening_to text.
				if (location != null && location.length() > 0)
					result = what.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Shuffle or sequential playback of tracks in playlist
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		// The local playlist is shuffled whenever SHUFFLE is chosen; SEQUENTIAL only sets the mode
		// and does not restore the earlier order.
		Playlist localList = playlist;
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (localList != null) {
			localList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				localList.shuffle();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled too unless isShuffledLike reports it already matches
			// the local list, for example when both fields point to one instance after
			// onServiceConnected.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleServicePlaylist = true;
				if (localList != null)
					shuffleServicePlaylist = !serviceList.isShuffledLike(localList);
				if (shuffleServicePlaylist)
					serviceList.shuffle();
			}
		}

		// update button that displays the current mode
		updateShuffleIcon(mode);

		// save current setting as default for the next time
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// show status, if available
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the drawable and use the secondary tint; SHUFFLE keeps
	 * the current drawable and uses the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// An active mode is marked only by the primary tint, matching the repeat
					// icon's active modes.
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat mode for playlist items
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service gets the mode through its setter, the local playlist through its field, so
		// both agree before the preference is saved.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// update indicator with current mode
		updateRepeatIcon(mode);

		// save current setting as default for the next time
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show status, if available
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * OFF and unknown modes use the plain repeat drawable in the secondary tint; ONE_TRACK
	 * switches to the repeat-one drawable; both active modes end up in the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			switch (mode) {
				case OFF:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Reads the saved preferences, not the playlist, so the icons show the user's last choice even
	 * before a playlist exists.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getSavedPlaylistMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * The menu group id encodes the action and the item id encodes the row position;
	 * onContextItemSelected decodes both, and it also handles groups 11 to 19 by the same scheme.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				final String show = getString(R.string.audio_context_menu_track_info);
				// Track info is offered only when the row has an item; otherwise the header falls
				// back to a generic title.
				menu.add(6, position, 0, show);
			} else {
				final String header = getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(header);
			}

			// The ringtone entry needs telephony; notification and alarm entries do not.
			if (ringtoneMenuEnabled && hasTelephony()) {
				final String ringtone = getString(R.string.audio_context_menu_ringtone);
				menu.add(1, position, 0, ringtone);
			}

			if (notificationMenuEnabled) {
				final String notification = getString(R.string.audio_context_menu_notification_sound);
				menu.add(2, position, 0, notification);
			}

			if (alarmMenuEnabled) {
				final String alarm = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(3, position, 0, alarm);
			}

			if (shareMenuEnabled) {
				final String share = getString(R.string.audio_context_menu_share);
				menu.add(4, position, 0, share);
			}
		}
	}

	/**
	 * Used to hide the ringtone entry and to refuse a ringtone on a device without a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Item ids are row positions, so -1 means the item does not come from the per-row menu and
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Storing the item and showing DIALOG_PROGRESS is enough: onPrepareDialog starts the
			// fetch.
			case 6: // show Track Info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;

			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					// Writing system settings is checked first; only when it is allowed does the
					// storage permission step run, otherwise the write-settings screen is offered
					// and onActivityResult resumes the request.
					if (canWriteSystemSettings())
						requestStoragePermissionThen(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
					else
						requestWriteSettingsThen(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
				}
				return true;

			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings())
						requestStoragePermissionThen(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
					else
						requestWriteSettingsThen(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
				}
				return true;

			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings())
						requestStoragePermissionThen(REQUEST_STORAGE_PERMISSION_ALARM, position);
					else
						requestWriteSettingsThen(REQUEST_STORAGE_PERMISSION_ALARM, position);
				}
				return true;

			// An empty description falls back to the app name in the listening_to text; the send
			// intent starts only when a text was built.
			case 4: { // share with a friend
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								String share = describeNowPlaying(item1);
								if (share.length() == 0) {
									String app = AppInfo.get(this, appNameId);
									share = getString(R.string.listening_to, app);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, share);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
				}
				return true;

			// Download with auto-play: a PLAY intent for this row is wrapped in a PendingIntent
			// that the cache service can fire once the file is ready; live streams and items that
			// are not cacheable are skipped.
			case 11: { // download to device's memory and play automatically
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						int nextRequestCode = IdGenerator.next();
						final Playlist localList = playlist;
						String title = item1.title;
						final Intent intent = new Intent("com.caltatix.karolgsininternet.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", position);
						intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
						if (localList != null)
							intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_ID", localList.id);
						intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_MANAGER_PREFIX",
								Audio613065_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							intent.putExtra("com.caltatix.karolgsininternet.extra.TITLE", title);
						// A second PendingIntent carries a LOAD request for the saved playlist
						// file along with the play request.
						final Intent loadIntent = Audio613065_PlaylistManager.createLoadIntent(this,
								"Audio613065_playlist.json");
						intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pending = PendingIntent.getService(
								this, nextRequestCode, intent, 0);
						if (pending != null) {
							if (audioCacheService != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with the auto-play
								// PendingIntent attached.
								audioCacheService.startDownloadWithOptions(item1.uri, false, true, pending);
							} else {
								// service not bound, so need to use an Intent to get its attention
								Intent serviceIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", item1.uri);
								serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT", pending);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;

		// Download without playing: bound service called directly, otherwise a DOWNLOAD intent
		// with AUTOPLAY false; the same cacheable and not-live checks apply.
		case 12: { // download to device's memory, without playing it yet
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(item1.uri);
					} else {
						// service not bound, so need to use an Intent to get its attention
						Intent intent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", item1.uri);
						intent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		return true;

		case 13: // cancel downloading
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			if (playlist != null && (audioCacheService != null)) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null) {
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			return true;

		case 14: // play
		case 15:
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing; any other row is ignored.
		case 16: // pause
			if (audioService != null && playlist != null) {
				boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
				if (serviceIsPlaying) {
					audioService.startPosition = 0;
					audioService.setRestartRequested(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			return true;

		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
				if (serviceIsPlaying) {
					audioService.startPosition = 0;
					audioService.setRestartRequested(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			return true;

		// Reset moves the playing track back to 0 and clears its cached progress; for any other
		// row only the cached progress is cleared, and then only with a bound cache service.
		case 18: // reset
			if (audioService != null && playlist != null) {
				boolean wasActivePlaylist = false;
				boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
				if (serviceIsPlaying) {
					audioService.startPosition = 0;
					audioService.setRestartRequested(false);
					audioService.seekTo(0);
					// The list is redrawn only when some progress was actually reset.
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(position), 0);
					wasActivePlaylist = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					wasActivePlaylist = true;
				}
				if (wasActivePlaylist) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		// Deletes the cached copy: bound service called directly, otherwise a DELETE intent.
		case 19: { // uncache
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item1.uri);
						} else {
							// service not bound, so need to use an Intent to get its attention
							Intent intent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
			}
			return true;

		case 0:
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index first so the playlist handed to the service already points at the
	 * chosen track, then sends PLAY with the index.
	 */
	private void playTrackAt(int position) {
		AudioItem item = null;
		if (playlist != null) {
			// The index changes even when the service is missing and nothing plays, so the
			// highlighted row still follows the selection.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		if (adapter != null)
			item = adapter.getItem(position);
		// The item comes from the adapter; without an adapter or an item at that position nothing
		// is sent.
		if (item != null) {
			if (audioService == null)
				return;

			// set user selection to service so it knows what to play next
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestartRequested(false);

			// send intent to service requesting it to play immediately
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitleText look it up again.
			trackTitleView = null;

			// If needed, bind to music service; otherwise just update the UI
			if (!serviceBound) {
				// Binding with the same PLAY intent creates the connection; onServiceConnected
				// then refreshes the controls.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Three outcomes: with the permission already granted the sound is set at once; with a
	 * rationale due, a dialog asks first; otherwise the system request runs directly, and in both
	 * latter cases onRequestPermissionsResult continues.
	 */
	private void requestStoragePermissionThen(int permissionRequest, int audioIndex) {
		// Remember what we're doing, and check for WRITE Storage permission
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = audioIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Show rationale and request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The dialog's positive button requests the permission using the remembered
				// request as request code; any other button drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The request code is read when the button is pressed, from
						// pendingPermissionRequest, not captured when the dialog was built.
						case DialogInterface.BUTTON_POSITIVE:
							// request permission; the result arrives in onRequestPermissionsResult()
							ActivityCompat.requestPermissions(Audio613065.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener () {
						@Override
						public void onCancel (DialogInterface dialog){
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				String permissionRationale =
					getString(R.string.file_save_permission_request);
				showChoiceDialog(permissionRationale, listener, cancelListener);
				return;
			} else {
				// Returns right away; the result arrives in onRequestPermissionsResult, which sets
				// the sound.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequest);
				return;
			}
		}

		// Permission granted, so go ahead and handle the request
		switch (permissionRequest) {
		// The request code picks the sound type: ringtone 1, notification 2, alarm 3 map to sound
		// types 1, 2 and 4.
		case REQUEST_STORAGE_PERMISSION_RINGTONE:
			setItemAsRingtone(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
			break;
		case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
			setItemAsRingtone(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
			break;
		case REQUEST_STORAGE_PERMISSION_ALARM:
			setItemAsRingtone(pendingPermissionTrack, SOUND_TYPE_ALARM);
			break;
		default:
			break;
		}

		// reset pending request
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen; the request is remembered so
	 * onActivityResult can resume it if the permission was granted there.
	 */
	private void requestWriteSettingsThen(int permissionRequest, int audioIndex) {
		// Remember what we're doing
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = audioIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// the result arrives in onActivityResult()
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data uri names this app's package so the settings screen opens for it
					// directly.
					intent.setData(Uri.parse("package:com.caltatix.karolgsininternet"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener () {
				@Override
				public void onCancel (DialogInterface dialog){
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			};

		String permissionRationale =
			getString(R.string.write_settings_permission_request);
		showChoiceDialog(permissionRationale, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog without a button goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Only the first grant result counts; the pending request is cleared after every result,
	 * including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {

		case REQUEST_STORAGE_PERMISSION_RINGTONE:
			// grantResults can be empty when the request was interrupted, so its length is checked
			// before reading index 0.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setItemAsRingtone(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
			break;

		case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setItemAsRingtone(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
			break;

		case REQUEST_STORAGE_PERMISSION_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setItemAsRingtone(pendingPermissionTrack, SOUND_TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// reset pending request
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Below API level 23 there is no runtime check for this permission, so true is returned.
	 */
	private boolean canWriteSystemSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; live streams are refused for
	 * every type and a ringtone is refused without telephony, each with a toast naming the sound
	 * type.
	 */
	private void setItemAsRingtone(int audioIndex, int soundType) {
		// set selected track as ringtone, notification sound or alarm, depending on soundType
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(audioIndex))
					item = playlist.getItem(audioIndex);
				if (item != null) {
					boolean canSetRingtone = true;
					// A live stream has no file to copy, so it can never become a ringtone,
					// notification or alarm sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						canSetRingtone = false;
					} else if (!hasTelephony() && (soundType == SOUND_TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						canSetRingtone = false;
					}
					if (canSetRingtone) {
						// The item, the playlist folder and the sound type are all sent;
						// SetRingtoneService reports through broadcasts that SetRingtoneReceiver
						// receives.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Custom receiver for messages coming from AudioService
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Is user listening to the playlist we're dealing with?
			if (!isServicePlayingPlaylist())
				return;

			if ("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.caltatix.karolgsininternet.extra.NOW_PLAYING_TEXT");

				// display No Track message if the text is empty; clear it after a stop
				String defaultText = getString(R.string.no_track);
				// An empty or null text becomes no_track. After a stop, any text replaces a real
				// title with "", so a stopped player with status "Song" receiving "Song" shows an
				// empty title.
				if ((s == null) || (s.length() == 0)) {
					s = defaultText;
				} else if (audioService != null) {
					// The empty string is used only when the current status is not already the
					// no_track text, so that message stays visible.
					if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(defaultText))
						s = "";
				}
				setTrackTitleText(s);
			} else if ("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED".equals(action)) {
				// modify UI elements based on the new state of the player
				String statusId = intent.getStringExtra("com.caltatix.karolgsininternet.extra.STATE");
				intent.getIntExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState constant name, since valueOf throws
				// for any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusId);
				switch (state) {
					// Preparing shows the pause button at once and resets progress, so the
					// controls react before playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped clears the title unless it already reads no_track, matching the rule
					// for now-playing text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused keeps the position and makes the current time blink until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				// refresh Adapter's list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change so row icons follow the player.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED".equals(action)) {
				// handle progress update
				if (seekBar != null) {
					// Position updates carry milliseconds in the same unit as the bar's maximum,
					// set from getDuration.
					int pos = intent.getIntExtra("com.caltatix.karolgsininternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.caltatix.karolgsininternet.broadcast.ERROR".equals(action)) {
				// show error on screen
				String reason = intent.getStringExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE");
				if (reason != null)
					setTrackTitleText(reason);
			}
		}
	}

	/**
	 * Custom receiver for messages coming from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no action taken
			} else if ("com.caltatix.karolgsininternet.SetRingtoneService.ERROR".equals(action)) {
				// no action taken
			}
		}
	}

	/**
	 * Custom receiver for messages coming from PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, merge it
		 * with the service's state and refresh the list; NOT_LOADED expands from resources; ERROR
		 * hides the progress view only for expansion errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service using the playlist we held before loading?
				boolean wasActivePlaylist;
				// With the service bound, it counts as using the old playlist when it holds none
				// or the same one as before; without the service this is false.
				if (audioService == null || ((audioService.getPlaylist() != null) &&
				    !audioService.getPlaylist().isSamePlaylist(playlist)))
					wasActivePlaylist = false;
				else
					wasActivePlaylist = true;

				// Keep the current shuffle and repeat modes
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedPlaylistMode = getSavedPlaylistMode();
				// The loaded playlist is taken from the manager's static holder, the same channel
				// used to send playlists to it.
				Playlist loadedPlaylist = Audio613065_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlaylistMode;
					// Called after the modes are set, so the service receives the loaded playlist
					// with the user's modes and its current track located in it.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Saving right after a load writes the merged state back to the JSON file.
					savePlaylistFile();
					// The playlist is handed to the service again only when the service was using
					// the one held before.
					if (wasActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Refresh entire view
					refreshControls();
					if ((audioService != null) && isServicePlayingPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}
				}
			} else if ("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy of the playlist, so expand it from resources
				expandPlaylistFromResources();
			} else if ("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service using the playlist we held before expanding?
				boolean wasActivePlaylist;
				if (audioService == null || ((audioService.getPlaylist() != null) &&
				    !audioService.getPlaylist().isSamePlaylist(playlist)))
					wasActivePlaylist = false;
				else
					wasActivePlaylist = true;

				// Same steps as for a loaded playlist, except that nothing is saved here and the
				// refresh progress view is hidden afterwards.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedPlaylistMode = getSavedPlaylistMode();
				Playlist loadedPlaylist = Audio613065_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlaylistMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (wasActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when no playlist came back, so the progress view never stays on
				// after an expansion ends.
				hideRefreshOption();
			} else if ("com.caltatix.karolgsininternet.Audio613065.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusId = intent.getStringExtra(
					"com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS");
				if (statusId == null)
					return;
				// The status extra must be a PlaylistStatus constant name; a missing extra returns
				// earlier.
				PlaylistStatus status = PlaylistStatus.valueOf(statusId);
				switch (status) {
					case ERROR_EXPANDING:
						hideRefreshOption();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
				}
			}
		}
	}

	/**
	 * Custom receiver for messages coming from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache state of the playlist's tracks in line with the files and the player
	final class CacheSyncTask
		extends AsyncTask {

		/**
		 * The activity whose playlist and services the task reads; it must be set before execute,
		 * since doInBackground dereferences it.
		 */
		Audio613065 activity;

		/**
		 * Runs off the main thread and walks every track, stopping between tracks once cancelled;
		 * it returns whether any cache state changed.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Playlist list = activity.playlist;
			boolean modified = false;
			if ((list != null) && (activity.audioCacheService != null)) {
				boolean netAvailable = NetworkChecker.isAvailable();
				boolean wifiAvailable = NetworkChecker.isWifiConnected();
				// With the audio service bound, play states are also reconciled; without it only
				// cached and downloaded flags are checked.
				if (activity.audioService != null) {
					// is the service currently playing a track of this playlist?
					boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// An empty AudioItem stands in as the current item when the service
							// plays another playlist, so no track matches.
							boolean currentTrack = item.isSameAs(currItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag survives only if the network is available and the
								// file exists; with no network, a file that exists is still marked
								// as not cached.
								if (cacheItem.cached) {
									// cached track whose file may be gone
									if (!(netAvailable && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setCached(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes cached under the same condition,
									// otherwise its state returns to NONE.
									if (netAvailable && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// start queued downloads, and mark tracks no longer played as stopped
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only on Wi-Fi; a playing or streaming
								// state on a track that is not the service's current one becomes
								// STOPPED.
								if (wifiAvailable && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!serviceIsPlaying || !currentTrack)) {
									activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// mirror the player's state on the track it is playing
							if (serviceIsPlaying && currentTrack) {
								// The current track's state follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PLAYING);
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the service, unchanged tracks skip the modified flag through
					// continue, so only real changes trigger a redraw.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// Same rule as in the service branch: network plus an existing
									// file keeps the cached flag.
									if (netAvailable && activity.isCachedFile(cacheItem.fileName))
										continue;
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (netAvailable && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(modified);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			boolean modified = ((Boolean)result).booleanValue();
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Makes the service use loadedPlaylist with its current track and playback state carried over;
	 * nothing is done without a service or a loaded playlist.
	 */
	private void mergePlaylist(Playlist loadedPlaylist) {
		if ((audioService == null) || (loadedPlaylist == null))
			return;

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.checkState();
			// Callers assign playlist before calling, so this compares the service's list with the
			// loaded one; when they differ and are different playlists, the service keeps its own
			// and is not changed.
			if (!serviceList.matches(playlist)) {
				if (!serviceList.isSamePlaylist(loadedPlaylist))
					return;

				// find the service's current track in the loaded playlist
				int position = serviceList.getCurrentIndex();
				// The service's index is kept if it still points at the item being played. With
				// index 3 pointing elsewhere, the current item is searched in the loaded list by
				// item, then by uri, and found at 5, say.
				if ((position == -1) ||
						!AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						// indexOf returns -1 when the item is absent, which triggers the search by
						// uri.
						position = loadedPlaylist.indexOf(current);
						if (position == -1)
							position = loadedPlaylist.indexOfUri(current.uri);
					} else {
						position = -1;
					}
				}
				// An index of -1 or out of range leaves the loaded playlist's current index as it
				// was.
				if (loadedPlaylist.isValidIndex(position))
					loadedPlaylist.setCurrentIndex(position);
			}

			// Synchronize state so that UI also knows about state from service
			loadedPlaylist.playbackState = audioService.getState();
		}

		// Tell service to use the playlist used by UI
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text == null || text.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * -1 derives the primary color as the contrast of the toolbar theme's text color; any other
	 * value is used as is. The secondary color is then derived from that text color and the
	 * primary color.
	 */
	private void applyThemeColor(int themeColor) {
		// -1 means: derive the color from the toolbar theme
		if (themeColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int textColor = ThemeUtils.getThemeTextColor(this, themeId);
				themeColor = ThemeUtils.getContrastColor(textColor);
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}
		// Without a toolbar theme the secondary color equals the primary color.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int textColor = ThemeUtils.getThemeTextColor(this, themeId);
			// The same theme id lookup is repeated here, so an explicit color also gets its
			// secondary from the toolbar text.
			secondaryColor = ThemeUtils.getSecondaryColor(textColor, primaryColor);
		}

		// Apply the colors to the controls
		ImageView ib = (ImageView)findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pib = (ImageView)findViewById(R.id.pause);
		if (pib != null) {
			pib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		TextView tvc = (TextView)findViewById(R.id.time_current);
		if (tvc != null) {
			tvc.setTextColor(primaryColor);
		}
		ImageView ibprev = (ImageView)findViewById(R.id.prev);
		if (ibprev != null) {
			ibprev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ibnext = (ImageView)findViewById(R.id.next);
		if (ibnext != null) {
			ibnext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
		// retint an active mode in the primary color.
		ImageView ibs = (ImageView)findViewById(R.id.indicator_shuffle);
		if (ibs != null) {
			ibs.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ibrepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (ibrepeat != null) {
			ibrepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tvt = (TextView)findViewById(R.id.time_total);
		if (tvt != null) {
			tvt.setTextColor(primaryColor);
		}
	}

	/**
	 * swatchId is used directly as the controls' background color, with -1 meaning no swatch;
	 * bodyTextId goes to applyThemeColor, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchId, int bodyTextId) {
		if (swatchId != -1) {
			// Kept in a field; nothing else in this class reads it after the background is set.
			controlsBackgroundColor = swatchId;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// Colors are reapplied every time, even without a swatch.
		applyThemeColor(bodyTextId);
	}

	/**
	 * Loads the ad into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share appears as an always-visible action when enabled; refresh stays only for expandable
	 * playlists, and its MenuItem is kept so the progress view can be attached to it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Make "Share" option a visible action, if it is enabled
		if (shareActionEnabled) {
			// Only the share item is looked up here; the refresh item is captured below.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep track of the Refresh item if it is enabled
		Audio613065.this.refreshMenuItem = null;
		// A progress view requested before the menu existed is applied now, through
		// progressStartPending.
		if (needRefreshAction) {
			Audio613065.this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				Audio613065.this.showRefreshOption();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Marks the shuffle and repeat submenu entries that match the saved preferences, each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getSavedRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat choices are consumed only when a playlist exists; shuffle choices are applied but
	 * left unconsumed, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean consumed = false;
		String share = "";

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			// With no toast text, setPlaylistMode changes the mode and icon silently.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			// The list position is saved before expanding, so refreshPlaylistView can return to it
			// when the new playlist arrives.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			// Prefers the service's now-playing text, unless it is the no_track text, with a
			// stream uri appended; without a prepared service the playlist's current item is
			// described; an empty result falls back to the app name.
			case R.id.share:
				share = "";
				// isPrepared guards against text from a player that has not opened any track.
				if (audioService != null && audioService.isPrepared()) {
					String track = audioService.getNowPlayingText();
					if (track != null && (track.length() > 0) &&
							!track.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, track);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isStream()) {
						if (share.length() > 0)
							share += " ";
						share += current.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						share = describeNowPlaying(playlist.getCurrentItem());
					}
				}
				if (share.length() == 0) {
					String app = AppInfo.get(this, appNameId);
					share = getString(R.string.listening_to, app);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(intent);
				consumed = true;
				break;

			default:
				break;
		}

		if (!consumed)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Maps the cache file name to a path through the cache service and checks the file exists;
	 * false without a bound service or with an empty name.
	 */
	private boolean isCachedFile(String filenameUrl) {
		boolean result = false;
		if (audioCacheService != null && filenameUrl != null && filenameUrl.length() > 0) {
			String cached = audioCacheService.getCachePath(filenameUrl);
			File f = new File(cached);
			result = f.exists();
		}
		return result;
	}

	/**
	 * Replaces the refresh item's action view with a progress layout; before the menu exists it
	 * only records the request in progressStartPending.
	 */
	private void showRefreshOption() {
		if (refreshMenuItem != null) {
			MenuItem item = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
			progressStartPending = false;
		} else {
			// apply it once the Options Menu has been created
			progressStartPending = true;
		}
	}

	/**
	 * Clearing the action view restores the plain refresh item; the pending flag is cleared even
	 * when no menu exists yet.
	 */
	private void hideRefreshOption() {
		if (refreshMenuItem != null) {
			MenuItem item = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
		}
		progressStartPending = false;
	}

	/**
	 * Cancels any metadata fetch with interruption and drops the service reference; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The list position and player state are saved on every pause, so refreshPlaylistView can
	 * restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Only expandable playlists are reloaded, based on the manager's last status: EXPANDED runs
	 * the expansion again, SAVED loads the file with a one-day limit, any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists are built in onCreate and need no reload.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio613065_PlaylistManager.readStatus(this);
			// Returns early so an expansion is not followed by a load.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	/**
	 * Undoes what onStart set up and saves an expandable playlist unless the manager is already
	 * saving or expanding it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving while the manager works on the file is skipped.
		if (playlistExpandable && !Audio613065_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// Asynchronous task is not needed any longer
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		stopTitleBlink();
		// Disconnect service, also while its connection is still pending
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers so announcements are no longer received
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the activity comes back.
		trackTitleView = null;
		seekBar = null;
		hideRefreshOption();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only starts the timer; its runnable toggles the current time's visibility.
	 */
	private void startTitleBlink () {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops the timer and makes the current time visible again, so it is never left hidden
	 * mid-blink; without the view nothing is stopped.
	 */
	private void stopTitleBlink() {
		if ((blinkTimer == null) || (currentTimeView == null))
			return;

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
