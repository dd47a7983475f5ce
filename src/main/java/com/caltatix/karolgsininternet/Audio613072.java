package com.caltatix.karolgsininternet;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so row taps, long presses and button presses all come back
 * into this one instance and share its fields.
 */
public class Audio613072 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 name the kind of sound to set and serve three roles at once: the
     * context menu group ids built in onItemContextMenu, the runtime permission request codes, and
     * the cases in checkStoragePermissionAndSet and onRequestPermissionsResult that turn them into
     * RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they sit in a separate
     * namespace from the permission codes, so sharing the value 2 with
     * PERMISSION_REQUEST_NOTIFICATION_SOUND causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean verboseEnabled = true;
    /**
     * One static helper shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The playlist the list shows; when the service already holds the same playlist this field is
     * pointed at the service's own instance, so current index and play state are shared between
     * them.
     */
    private Playlist playlist;
    /**
     * Item whose info is being fetched for the progress dialog; it is saved under
     * GettingTrackInfo, and a non-null value restored in onCreate counts as a track-info dialog in
     * progress.
     */
    AudioItem pendingItem;
    private boolean cacheBound;
    private AudioCacheApi cacheBinding;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Running track-info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result is shown.
     */
    InfoTask asyncTask;
    /**
     * Whether the resource track list needs expansion by the playlist manager; it decides between
     * loading, expanding and saving in onCreate, onRestart and onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    /**
     * refreshShowing means the refresh spinner is wanted but no menu item held it yet, so
     * onCreateOptionsMenu starts it later; refreshAction decides whether the refresh menu item is
     * kept at all.
     */
    private boolean refreshShowing;
    private MenuItem refreshMenuItem;
    private boolean refreshAction;
    /**
     * Compared against item uris by isNewBadHtml and saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo and the share fallbacks pass it to
     * AppInfo.get.
     */
    int appTitleId = -1;
    private boolean autoPlayPending;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * the service connection or refreshPlaylistAdapter sees a ready playlist and service first
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private boolean retainingInstance;
    /**
     * The pending ringtone request: the kind (1 to 3) and the track index, set before any
     * permission dialog so the later callbacks know what to do, and reset to -1 once the request
     * is finished, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default ARGB colours for the control icons and text; applyToolbarColors replaces both from
     * the theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int dimTextColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * bindStarted is set as soon as bindService is called so onStart and playTrack do not bind
     * twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    /**
     * Feature switches read when the context menu, share menu item and context actions are built
     * or handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on each blink tick.
     */
    private boolean timeHidden = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Contents and scroll position of the track-info dialog, filled by showTrackInfoDialog, pushed
     * into the view by onPrepareDialog, and saved and restored with the instance state.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // The binder exposes the service through serviceReference; every use below
                    // still checks audioService for null before touching it.
                    audioService =
                            (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    // The seek bar and labels are refreshed before the playlist sync so they
                    // reflect whatever the service is doing right now.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    if (playlist != null && audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        // Three outcomes: the service holds the same non-empty playlist, so its
                        // instance is adopted; the service holds none or an empty one, so ours is
                        // handed over; or it holds a different non-empty playlist, which is left
                        // alone so other audio keeps going.
                        if (serviceList != null && serviceList.size() != 0) {
                            if (playlist.isSamePlaylist(serviceList)) {
                                playlist = serviceList;
                                // startPosition 0 and no restart request make the next play start
                                // at the beginning instead of resuming an offset.
                                audioService.startPosition = 0;
                                audioService.setRestartRequested(false);
                                // The adapter is repointed at the service's instance so rows show
                                // the service's current index and play state.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setRestartRequested(false);
                        }
                        // An explicit track from the launch intent wins over the generic pending
                        // flag; both are cleared so autoplay happens at most once per launch.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // Indicators are redrawn here because modes may only now be known from the
                    // service.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // On connect the cache service selects audio_cache.dat first and then merges
                    // this screen's own cache file into it; merging before selecting would target
                    // whatever file was selected before.
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.mergeCache("Audio613072_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    // cacheBinding is cleared when the cache service goes away; audioCacheService
                    // keeps its last value.
                    cacheBinding = null;
                }
            };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time between VISIBLE and INVISIBLE; INVISIBLE keeps its
        // layout space, so the controls do not shift while blinking.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Polls the service once per second and reschedules itself only while isPlaying is true, so a
     * pause or stop ends the loop after its next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                // A position of -1 means none is known; the seek bar is still handed -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar runs the next tick on the UI thread, tied to
                    // that view.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player service's local broadcasts registered in onStart: state changes,
     * position, now-playing text, track change and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely while the service is on another playlist, so a
            // different screen's audio never drives this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.caltatix.karolgsininternet.extra.STATE");
                intent.getIntExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button (true) so a buffering track can be
                    // paused, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no-track text,
                    // which stays as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi reads the new duration and restarts the one-second
                        // progress poll.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blink; every other handled
                        // state stops it.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows draw play state from the playlist, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives already as the seek bar's unit; the same value feeds
                    // the seek bar and TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.caltatix.karolgsininternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.caltatix.karolgsininternet.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; when the service is stopped and a real
                // title is already showing, the text is blanked instead, matching what the Stopped
                // case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.caltatix.karolgsininternet.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Back-reference every step of doInBackground and onPostExecute goes through; it must be
         * set before execute, since the first line dereferences it.
         */
        Audio613072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // Nothing is checked without both a playlist and a cache service reference; the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started in this pass only when
                // NetworkChecker.isMobileConnected() returns true.
                boolean mobile = NetworkChecker.isMobileConnected();
                if (activity.audioService != null) {
                    // inCurrentPlaylist means the service is on this playlist, not that audio
                    // is running. Both play-state checks below also require it, so while the
                    // service is on another playlist no row gets a play state and any PLAYING or
                    // STREAMING row left over becomes STOPPED.
                    boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playing =
                            inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel(true) ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String playlistItemUri = playlistItem.uri;
                        boolean foundPlayingItem = playlistItem.isSameAs(playing);
                        // Only uris known to the cache service have an entry to check; untracked
                        // rows skip straight to the play-state step below.
                        if (activity.audioCacheService.isTracked(playlistItemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                            if (cacheItem.cached) {
                                // An entry flagged cached whose file is gone is cleared here, and
                                // a DOWNLOADED one below falls back to NONE.
                                boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setCached(playlistItemUri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setCached(playlistItemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Example: a QUEUED, cacheable, non-live item starts downloading here
                            // when mobile is true; a STREAMING row for a track the service is not
                            // on is set to STOPPED by the next branch.
                            if (mobile && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!inCurrentPlaylist || !foundPlayingItem) {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // This runs whether or not the uri is tracked, so the service's current
                        // row always receives PLAYING, STREAMING or PAUSED from this pass.
                        if (inCurrentPlaylist && foundPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service reference only the file checks run; play states are left as
                    // they were.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String playlistItemUri = playlistItem.uri;
                        if (activity.audioCacheService.isTracked(playlistItemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                            if (cacheItem.cached) {
                                boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setCached(playlistItemUri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setCached(playlistItemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can hand the result to onPostExecute.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Handles the playlist manager's load, expand and error broadcasts, installing the resulting
     * playlist and keeping the service in step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because isSamePlaylist compares against
                // the old playlist; true when the service has no playlist or is on this one.
                boolean replaced = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences and are copied onto the loaded playlist, so a stored
                // file never overrides the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio613072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist is called with the field already set to the new
                    // playlist, then setPlaylist repeats the handover when replaced was true.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist();
                    if (replaced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track on this playlist blinks immediately, as in the service
                    // connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays, which
                // in turn ends with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for a load, but without saving here (the expand intent asks the
                // manager to save) and the spinner is stopped even if no playlist came back.
                boolean restarted = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio613072_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (restarted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name or valueOf throws; only an
                    // expansion error stops the spinner, load and save errors leave the screen
                    // unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a RingtoneManager TYPE_ constant, not the 1 to 3 request codes: TYPE_ALARM is 4, so
     * passing request code 3 here would throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resultId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resultId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resultId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resultId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resultId);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.caltatix.karolgsininternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Example: title Song, album Best, year 1999 gives Song (Best, 1999); with only artist Ann it
     * gives Song (Ann); a stream gets a space and its uri appended; with no title the uri alone is
     * used; with neither the text is empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + audioItem.album;
                        if (hasArtist) {
                            details = details + ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        details = details + audioItem.artist;
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        details = details + audioItem.year;
                    }
                    title = details + ")";
                }
                if (audioItem.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // The text always goes through the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending kind and index first, because the rationale dialog and
     * onRequestPermissionsResult finish the request later from those fields.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestArg = trackIndex;
        if (android.support.v4.content.ContextCompat.
                checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both buttons because showConfirmDialog wires the same
                // listener to OK and Cancel; the which argument tells them apart.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored permissionRequestCode, still equal to
                                        // ringtoneType here, is the request code, so
                                        // onRequestPermissionsResult can pick the sound kind.
                                        ActivityCompat.
                                                requestPermissions(Audio613072.this, new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }});

            } else {
                // Without a rationale the system prompt is shown directly, again using the sound
                // kind as request code.
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already held: the request code is mapped to a RingtoneManager type, for
            // example 3 to TYPE_ALARM, and the pending fields are cleared since nothing is left to
            // resume.
            switch (ringtoneType) {
                case 1:
                    sendRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Checks in order external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony for ringtones, giving a toast for the first failure; only when all
     * pass is SetRingtoneService started with the item, playlist folder and type.
     */
    private void sendRingtoneOrSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio613072.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio613072.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio613072.this, SetRingtoneService.class);
                        intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio613072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio613072.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio613072.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Menu items come from onItemContextMenu: the item id is the track index and the group id is
     * the action, so both are read back here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item as pending and shows the progress dialog; onPrepareDialog then
        // starts the matching info task.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        // The groups label lets the inner switch's cases leave both switches at once and reach the
        // closing return true.
        groups:
        switch (groupId) {
            // Each sound kind first needs write-settings access, then storage permission; a
            // disabled kind breaks out and still returns true.
            case 1:
                if (!ringtoneEnabled)
                    break;
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
                return true; // ringtone
            case 2:
                if (!notificationSoundEnabled)
                    break;
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                }
                return true; // notification
            case 3:
                if (!alarmSoundEnabled)
                    break;
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                }
                return true; // alarm
            // Share builds text for the chosen row and falls back to the app title text when it
            // comes out empty.
            case 4:
                if (!shareTrackEnabled)
                    break;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String text = buildShareText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.get(Audio613072.this, appTitleId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(Audio613072.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio613072.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break; // share
            default:
                switch (groupId) {
                    // Download then play: an AudioService PLAY intent for this track and playlist
                    // is wrapped in a PendingIntent that the cache service fires after the
                    // download finishes.
                    case 11: { // Download, then play
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Separate IdGenerator request codes keep the play and load
                                // PendingIntents distinct; PendingIntents with equal intents and
                                // the same request code would be merged into one.
                                int playIntentCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("com.caltatix.karolgsininternet.audio.action.PLAY", null, Audio613072.this, AudioService.class);
                                serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_ID", playlist.id);
                                }
                                serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio613072_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.TITLE", title);
                                }
                                // A second PendingIntent lets the playlist be reloaded from
                                // Audio613072_playlist.json when the play intent runs.
                                Intent loadIntent = Audio613072_PlaylistManager.createLoadIntent(Audio613072.this, "Audio613072_playlist.json");
                                serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio613072.this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.
                                        getService(Audio613072.this, playIntentCode, serviceIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With a cache service reference the download starts directly;
                                    // otherwise a DOWNLOAD intent carrying the same autoplay
                                    // PendingIntent goes to AudioCacheService. Both breaks leave
                                    // only the inner switch and reach the analytics calls and
                                    // return true.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                                        break;
                                    }
                                    Intent cacheIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                    break;
                                }
                                Toast.makeText(Audio613072.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Download without autoplay, either directly or through a DOWNLOAD intent with
                    // AUTOPLAY false.
                    case 12: { // Download file
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Cancelling needs the cache service reference; there is no intent fallback.
                    case 13: { // Cancel download
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Groups 14 and 15 both play the row's track.
                    case 14:
                    case 15:
                        playTrack(index);
                        break;
                    // Pause and stop act only on the service's current track of this same
                    // playlist; any other row falls through and nothing is sent.
                    case 16: { // Pause current track
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestartRequested(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                        break groups;
                    }
                    case 17: { // Stop current track
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestartRequested(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                        break groups;
                    }
                    // Rewind seeks the service to 0 when the row is the current track and zeroes
                    // the stored progress in the cache either way, then redraws so the row shows
                    // the reset.
                    case 18: { // Rewind track to the start
                        boolean pushed = false;
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setRestartRequested(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                }
                                pushed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                pushed = true;
                            }
                            if (pushed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    // The item uri is the cache key; with no cache service reference a DELETE
                    // intent goes to AudioCacheService instead.
                    case 19: { // Delete cached file
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String filename =
                                        audioItem.uri;
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(filename);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", filename);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Unknown groups go to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }
                // Return values are not used; every case reaching here returns true.
                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * Builds the long-press menu for a valid row: each entry uses the action as group id and the
     * track index as item id, which onContextItemSelected reads back. Track info is offered only
     * for a non-null item, and ringtone only on devices with telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A stored PLAYLIST_MODE name wins; the playlist, then the service, then SEQUENTIAL are used
     * only when no preferences object comes back. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode for REPEAT_MODE, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named file under PLAYLIST_MODE and REPEAT_MODE. The scroll position
        // and playback state go to the activity's own getPreferences(MODE_PRIVATE) file instead.
        return this.getSharedPreferences("com.caltatix.karolgsininternet.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its playback
     * state name and current index; commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when a service reference exists and it holds this playlist, whether or not audio is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && (playlist != null && playlist.
                isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {
        boolean refreshNow = true;
        // With the menu item available the spinner replaces it now and nothing is deferred.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshNow = false;
        }
        // Without the menu item the progress is started once the menu is created
        refreshShowing = refreshNow;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshShowing = false;
    }

    /**
     * Sets the current index, looks up the item through the adapter, hands the playlist to the
     * service and sends a PLAY intent with TRACK_INDEX. Without an item or a service reference
     * only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestartRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio613072.this,
                    audioService.getClass());
            intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound the play intent doubles as the bind intent and the UI is
            // refreshed later by onServiceConnected.
            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Asks the playlist manager to load Audio613072_playlist.json, passing the caller's maximum
     * age; onCreate passes 0 when restoring a track-info dialog and one day otherwise, and the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent =
                new Intent("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.action.LOAD",
                        null, this, Audio613072_PlaylistManager.class);
        String filename = "Audio613072_playlist.json";
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell built with the current modes through setCurrentPlaylist,
     * then sends the track resource array ids so the manager fills it and saves it; the spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(), Audio613072_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio613072/playlist_1056546_683406_613072";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio613072_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio613072_track_files);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio613072_track_titles);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio613072_track_descriptions);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio613072_track_types);
        String filename = "Audio613072_playlist.json";
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
        boolean saveAfterExpand = true;
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpand);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and repoints it afterwards, then restores scroll and
     * handles a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio613072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The row saved by savePlaybackState is scrolled back into view, 0 when none was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay from the intent never interrupts audio: it starts only when the service is
        // stopped, or paused on a different playlist. The parentheses fall as isStopped() ||
        // (isPaused() && !isCurrentPlaylist).
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is dropped whether or not it played, so a later refresh does
                // not replay it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A granted storage permission finishes the pending request using the stored track index; a
     * denial just drops it. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service reference and a new playlist; a service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // In both callers the field playlist is already the new playlist, so this asks
                // whether the service list differs from it.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on a different playlist keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list says index 3 but its current item now sits at 5 in
                    // the new list, so index becomes 5 by item match, then by uri match, or -1
                    // when neither finds it and the index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Publishes this playlist as the manager's current one before sending SAVE for
     * Audio613072_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.action.SAVE", null, this, Audio613072_PlaylistManager.class);
        String filename = "Audio613072_playlist.json";
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", filename);
        Audio613072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // otherwise; views are found lazily and cached.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE brightens the indicator with textColor and keeps its drawable; SEQUENTIAL and any
     * other mode reset the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.
                            setColorFilter(dimTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in textColor,
     * ALL_TRACKS the plain icon in textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.
                            resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to both the screen's list and the service's list, shuffling the service's
     * only when it is not already shuffled like the screen's, then updates the icon, stores
     * PLAYLIST_MODE and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)

        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.isShuffledLike(playlist);
                }
                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the service and the playlist, redraws the icon, stores REPEAT_MODE and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One Toast is reused so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener; the cancel listener covers back presses and touches
     * outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, positiveListener).
                setNegativeButton(android.R.string.cancel, positiveListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshShowing);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText" , statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when configuration state is retained and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int clickId = v.getId();
            // Play hands the playlist to the service and plays its current index, or 0 with no
            // playlist.
            if (clickId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, Audio613072.this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, Audio613072.this, audioService.getClass());
                    startService(intent);
                }
            } else if (clickId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, Audio613072.this, audioService.getClass());
                    startService(intent);
                }
            } else if (clickId == R.id.prev) {
                boolean served = false;
                if (isPlayingCurrentPlaylist()) {
                    served = true;
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, Audio613072.this, audioService.getClass());
                    startService(intent);
                }
                if (!served && playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if (!served) {
                    Toast.makeText(Audio613072.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickId == R.id.next) {
                boolean served = false;
                if (isPlayingCurrentPlaylist()) {
                    served = true;
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, Audio613072.this, audioService.getClass());
                    startService(intent);
                }
                if (!served && playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if (!served) {
                    Toast.makeText(Audio613072.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                         getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the pending request continues to the storage
        // check if access is now granted and both pending fields are set; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                        checkStoragePermissionAndSet(permissionRequestCode, permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then asks before opening the system write-settings screen for
     * this package; Cancel or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.caltatix.karolgsininternet"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                }
        );
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, since the receivers compare
        // against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String format) {
        // Views are looked up on first use and cached; onStop clears some of them so they are
        // found again after restart.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(format);
        }
    }

    private void setTotalTimeText(String format) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(format);
        }
    }

    /**
     * Puts the seek bar and current time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking is stopped only once the time view is known, and the view is made visible so it is
     * never left hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up fresh on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Three outcomes: on this playlist and prepared shows real duration and position, on this
        // playlist but unprepared shows zero, and anything else disables the bar and resets every
        // label to the no-track state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or it shows the
                // no-track text, so an error or status message already displayed is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String positionText;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    positionText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    // Only user drags seek, and only while the service is on this playlist; the
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progressValue);
                        }
                        setCurrentTimeText(TimeFormatter.format(progressValue));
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
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
        // SAVED one reloads if older than one day.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus =
                    Audio613072_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 is 86,400,000 milliseconds, well inside int range.
                long oneDayInMilliseconds = 1000 * 60 * 60 * 24;
                loadPlaylist(oneDayInMilliseconds);
            }
        }
    }

    private void applyToolbarColors(int toolbarTextColor) {
        // 0xffffffff means no swatch text colour, so the theme's toolbar text colour is used;
        // onCreate passes it first, and onToolbarSwatchReady may later pass a real colour.
        if (toolbarTextColor == 0xffffffff) {
            int itemThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (itemThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, itemThemeId));
            }
        } else {
            textColor = toolbarTextColor;
        }
        // The dim colour defaults to the main colour and is replaced by the toolbar theme's
        // secondary text colour when that theme exists.
        dimTextColor = textColor;
        int itemThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (itemThemeId != 0) {
            dimTextColor = ThemeUtils.
                    getSecondaryTextColor(ThemeUtils.resolveTheme(this, itemThemeId), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimTextColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
        // A white swatch leaves the controls background unchanged; text colours are applied either
        // way.
        if (toolbarSwatchColor != 0xffffffff) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Reads the player type, binds to the service once, registers the three receivers once each,
     * and refreshes the player UI; onStop undoes each step, so every start registers anew.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType =
                PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindStarted) {
            bindStarted = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.caltatix.karolgsininternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.caltatix.karolgsininternet.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.caltatix.karolgsininternet.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.caltatix.karolgsininternet.Audio613072.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * False for null; otherwise true when the uri differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null)
            return false;
        return !html.equals(lastBadHtml);
    }

    // Track-info steps the $17/$18 callbacks take: drop the finished task, scroll to the top,
    // drop the pending item.
    void clearTrackInfoTask() { asyncTask = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void clearPendingTrackItem() { pendingItem = null; }

    /**
     * Called from info-task completion: the task and pending item are cleared at once, and the UI
     * work is posted to the main thread.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
        asyncTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title = "";
                    String info = "";

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The shared empty instance, compared by reference, means no stream metadata
                    // and leaves only the item's own title.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Live gives Radio, two line
                            // breaks, then Live.
                            title = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The info block lists status, current and unique listeners, peak, maximum
                        // and bitrate, each on its own line.
                        info = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        info += newline;
                        info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

                        info += newline;
                        info += getString(R.string.metadata_peak_listeners, metadata.peakListeners);

                        info += newline;
                        info += getString(R.string.metadata_max_listeners, metadata.maxListeners);

                        info += newline;
                        info += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog always starts at the top.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the controls must be inflated before listeners and colours are applied.
        super.onCreate(savedInstanceState);

        // onStart and onStop use this manager for every receiver registration.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio613072_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout. The
            // later lookups of R.id.music_controls as a LinearLayout find it only if that layout
            // uses this id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; playTrack, refreshPlayerUi and the receivers
        // use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppInfo.getThemeId(this);
        }

        boolean showTrackInfo = false;
        // Restores the dialog fields, the title text and the refresh and expandability flags; a
        // pending track-info item also counts as a dialog to restore.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // The launch intent can request one track to autoplay; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack" , -1);
            intent.getBooleanExtra("fromNotification" , false);
        }
        autoPlayPending = false;

        // When the manager is idle: an expandable list is loaded (age 0 forces a fresh load when
        // restoring track info, one day otherwise), and a plain list is built straight from the
        // resource arrays with the stored modes and shown at once.
        if (!Audio613072_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesId = R.array.Audio613072_track_types;
            int filesId = R.array.Audio613072_track_files;
            playlistExpandable = Playlist.isExpandable(this,
                    typesId, filesId);
            if (playlistExpandable) {
                refreshAction = true;
                boolean restoringTrackInfo = false;
                if (trackInfoShowing || showTrackInfo) {
                    restoringTrackInfo = true;
                }
                if (restoringTrackInfo) {
                    loadPlaylist(0);
                } else {
                    long oneDayInMilliseconds = 1000 * 60 * 60 * 24;
                    loadPlaylist(oneDayInMilliseconds);
                }
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio613072/playlist_1056546_683406_613072";
                builder = builder.addTracks(this,
                        R.array.Audio613072_track_files,
                        R.array.Audio613072_track_titles,
                        R.array.Audio613072_track_descriptions,
                        R.array.Audio613072_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // When the manager is busy the playlist arrives later by broadcast; a fresh start only
            // works out whether refresh is offered, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                int typesId = R.array.Audio613072_track_types;
                int filesId = R.array.Audio613072_track_files;
                playlistExpandable = Playlist.isExpandable(this,
                        typesId, filesId);
                refreshAction = playlistExpandable;
            }
            if (Audio613072_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with theme colours; a later toolbar swatch may replace them.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when refreshAction is set, and a spinner deferred earlier
        // is started now that the item exists.
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShowing) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio613072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this,
                "material");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio613072_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopTimeBlink();
        // Unbinds whether connected or only pending, then unregisters the receivers and drops
        // cached views so onStart sets everything up again.
        if (serviceBound || bindStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindStarted = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference dropped before the base class
        // tears down.
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem shuffleSubMenuItem = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeGroup != null) {
            SubMenu repeatModeMenu = repeatModeGroup.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem repeatModeSubMenuItem = repeatModeMenu.findItem(idToCheck);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio613072.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share prefers the service's now-playing text with a stream uri appended, falls back
            // to the playlist's current item, and finally to the app title text.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem =
                            this.playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.get(Audio613072.this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            // Repeat choices from the menu act only when a playlist exists; otherwise the item
            // falls through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Stop sends the service's stop action when a reference exists and always counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.
                        from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.
                        Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the info dialog as closed, so it is not
                                // restored after recreation.
                                trackInfoShowing = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }).
                        create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the pending
                // item, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (asyncTask != null) {
                            asyncTask.cancel(true);
                            asyncTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills each section from the stored fields, hiding its heading, divider and text when
            // the value is empty; an empty title shows the no-title text.
            if (trackInfoShowing && trackInfoView != null) {
                String str = null;

                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    str = trackInfoTitle;
                    view.setText(
                            str != null && str.length() > 0 ? str : getString(R.string.track_has_no_title));
                }

                View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                str = trackInfoArtist;
                if (str != null && str.length() > 0) {
                    if (viewArtistHeading != null)
                        viewArtistHeading.setVisibility(View.VISIBLE);
                    if (viewArtistLine != null)
                        viewArtistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(str);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewArtistHeading != null)
                        viewArtistHeading.setVisibility(View.GONE);
                    if (viewArtistLine != null)
                        viewArtistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                str = trackInfoAlbum;
                if (str != null && str.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(str);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                str = trackInfoYear;
                if (str != null && str.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(str);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                str = trackInfoShoutcast;
                if (str != null && str.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(str);
                        shoutcast.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                str = trackInfoDescription;
                if (str != null && str.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(str);
                        description.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it happens after the description text is laid
                        // out, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried for stream metadata only when its uri differs from
                // lastBadHtml; otherwise the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        OnCompleteListener<ShoutcastMetadata> listener = new OnCompleteListener<ShoutcastMetadata>() {
                            @Override
                            public void onComplete(String from, Exception exception, ShoutcastMetadata metadata) {
                                showTrackInfoDialog(item, metadata);
                            }
                        };
                        // The stream uri goes to Downloader, which reports metadata through the
                        // listener.
                        Downloader infoTask = new Downloader(listener);
                        asyncTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = item;
                final OnCompleteListener<ShoutcastMetadata> listener = new OnCompleteListener<ShoutcastMetadata>() {
                    @Override
                    public void onComplete(String from, Exception exception, ShoutcastMetadata metadata) {
                        showTrackInfoDialog(item, metadata);
                    }
                };

                // Assets are opened from folder/uri when the playlist has a non-empty folder, for
                // example folder audio and uri a.mp3 give audio/a.mp3, else from the uri alone.
                if (item.isAsset()) {
                    AssetTrackInfoTask fileTask = new AssetTrackInfoTask(listener);
                    asyncTask = fileTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        asyncTask = null;
                        pendingItem = null;
                        // On an open failure the task and item are cleared and the progress dialog
                        // is removed in a posted runnable, after this prepare call returns.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read as files by FileTrackInfoTask from their uri.
                FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                asyncTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

}
