/*
 * Runs the audio list screen. onCreate builds the playlist from resource arrays or asks
 * Audio613070_PlaylistManager for it; onStart binds AudioService and registers three local
 * receivers; onStop saves the list, unbinds and unregisters them. A playlist from the manager
 * arrives as a broadcast (LOADED, or NOT_LOADED followed by EXPANDED), and syncServicePlaylist
 * then keeps the service's instance and current index in step with this.playlist. Playback
 * commands go to AudioService as started-service intents. The service's broadcasts update the seek
 * bar, title and buttons only while the service holds this playlist. Shuffle and repeat modes live
 * in a private preferences file and are applied again to every playlist that is built or loaded.
 */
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
import android.support.v7.app.AlertDialog;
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
 * Audio list screen. It binds to AudioService for playback and to AudioCacheService for downloads.
 * It loads or builds its playlist through Audio613070_PlaylistManager and mirrors playback state
 * from local broadcasts.
 */
public class Audio613070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle key under which lastBadHtml survives an activity restart.
     */
    private static final String BAD_HTML_KEY = "LastBad7Html";
    /**
     * Preferences key for the playlist's current index. savePlaybackState writes it in the
     * per-activity preferences file.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static boolean logEnabled = true;
    /**
     * ActivityHelper holds no state, so one static instance serves every Audio613070 instance.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last toolbar swatch used for the music controls background. It changes only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText. Broadcasts compare it with the
     * "no track" string to decide whether they may overwrite the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected sets it and again after onDestroy. onStop leaves it as it is,
     * so after a restart it still refers to the previously bound service until the new connection
     * arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows cacheServiceConnection: true after its connect callback, false after a disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the download and delete actions send started-service intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The background cache pass. onStop cancels it and clears this field.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog writes the info texts
     * into it and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. A posted scrollTo in onPrepareDialog applies it again, and
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * These texts fill dialog 2; a null or empty value hides that section. showTrackInfo and the
     * info callbacks write them, and all of them are saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu and cleared when the
     * fetch ends, fails or is cancelled. It is parcelled into the bundle, and onCreate then loads
     * the playlist with a zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy use this
     * reference to cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * Volatile because it is compared from track-info callbacks as well as from the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by the playlist manager. Only then is the list saved on
     * stop, refreshed on restart and given a refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both a playlist and the service exist. It is cleared
     * whenever such a request is used up.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while needsRefresh is true. showRefreshProgress swaps its icon for a progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved in the bundle, so a spinner requested before a restart is shown again once the new
     * menu exists.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * when computed and is restored from the bundle otherwise.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is open. It is saved so the dialog and its scroll position can be
     * rebuilt, and onCreate then loads the playlist with a zero age limit.
     */
    boolean trackInfoShowing;
    /**
     * Null until a playlist is built or loaded. onServiceConnected may replace it with the
     * service's own instance, and the manager broadcasts replace it with a freshly loaded one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheBinding;
    /**
     * The seek bar and trackTitleView are dropped in onStop and looked up again on demand. The
     * time and button views stay cached for the life of the activity.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been resolved yet. onCreate resolves it only once.
     */
    int appNameId = -1;
    /**
     * -1 in both fields means no permission request is pending. They are set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours keep this initial value until applyThemeColors replaces them.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True from onServiceConnected until onStop or a disconnect. playTrack binds again when it
     * finds this false while a service reference still exists.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind is in flight, so onStart does not bind a second time before
     * onServiceConnected arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates one context-menu entry in onItemContextMenu, and the matching
     * handler in onContextItemSelected checks it again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the action bar with the share icon; when false, it is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies next. It flips on every tick, so the label
     * alternates.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted by onPrepareDialog and
     * showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * A track index passed in by the launching intent. -1 means none. It is consumed by the first
     * connection or adapter refresh that has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Both onStart and playTrack bind with this connection. Only onStop unbinds it.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The service comes from its reference,
            // so it can be null; every later use below checks for that.
            Audio613070.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio613070.this.serviceBound = true;
            // The controls are refreshed as soon as the binding arrives, so they match the
            // service's state before any broadcast comes in.
            Audio613070.this.updatePlayerUi();
            if (Audio613070.this.audioService != null && Audio613070.this.isPlayingCurrentPlaylist() && Audio613070.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio613070.this.startBlink();
            }
            if (Audio613070.this.playlist != null && Audio613070.this.audioService != null) {
                Playlist serviceList = Audio613070.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds a non-empty list that is the same playlist as
                    // ours, the activity adopts the service's instance. Both sides then share one
                    // object, so the current index and playback state stay in step.
                    if (Audio613070.this.playlist.isSamePlaylist(serviceList)) {
                        Audio613070.this.playlist = serviceList;
                        // Every hand-over of a playlist or command in this class uses the same
                        // reset pair: startPosition 0 and no pending restart.
                        Audio613070.this.audioService.startPosition = 0;
                        Audio613070.this.audioService.setRestartRequested(false);
                        // recyclerView is used without a null check. The adapter can still be
                        // absent before refreshPlaylistAdapter has run.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio613070.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no usable list, so this activity's playlist becomes the
                    // service's list.
                    Audio613070.this.audioService.setPlaylist(Audio613070.this.playlist);
                    Audio613070.this.audioService.startPosition = 0;
                    Audio613070.this.audioService.setRestartRequested(false);
                }
                // A track index from the launching intent takes precedence over the generic
                // auto-play flag. Both are cleared so the play request fires at most once per
                // launch.
                if (Audio613070.this.autoPlayTrack >= 0) {
                    Audio613070.this.playTrack(Audio613070.this.autoPlayTrack);
                    Audio613070.this.autoPlayTrack = -1;
                    Audio613070.this.autoPlayPending = false;
                } else if (Audio613070.this.autoPlayPending) {
                    Audio613070.this.playTrack(0);
                    Audio613070.this.autoPlayPending = false;
                }
            }
            // This runs on every connection, even without a playlist, so the shuffle and repeat
            // buttons reflect the stored preferences.
            Audio613070.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag changes. audioService keeps its last reference until onDestroy.
            Audio613070.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The cache service's binder is read the same way: cast to ServiceBinder and taken
            // from its reference.
            Audio613070.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio613070.this.cacheServiceBound = true;
            // The cache file is selected before the activity's own cache file is merged in. The
            // merge therefore lands in the selected file.
            Audio613070.this.audioCacheService.selectFile("audio_cache.dat");
            Audio613070.this.audioCacheService.mergeCache("Audio613070_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio613070.this.cacheServiceBound = false;
            // An action queued for the cache service is dropped once the service goes away.
            Audio613070.this.cacheBinding = null;
        }
    };
    /**
     * Drives the blinking of the current time label while playback of this playlist is paused.
     * startBlink and stopBlink switch it on and off.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio613070.this.currentTimeView != null) {
                // The time label alternates between VISIBLE and INVISIBLE. INVISIBLE keeps
                // its layout space, so the row does not shift while blinking.
                Audio613070.this.currentTimeView.setVisibility(Audio613070.this.timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                Audio613070.this.timeTextVisible = !Audio613070.this.timeTextVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // seekBar is null between onStop and the next updatePlayerUi, so the loop also ends
            // when the screen stops.
            if (Audio613070.this.audioService != null && Audio613070.this.seekBar != null) {
                // A position of -1 means the service has no position. The SeekBar clamps it to 0,
                // so only the text needs the special case.
                int position = Audio613070.this.audioService.getCurrentPosition();
                Audio613070.this.seekBar.setProgress(position);
                if (position != -1) {
                    Audio613070.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio613070.this.setCurrentTimeText("0:00");
                }
                // The updater reposts itself once per second (1000 ms) only while playing. A pause
                // or stop ends the loop without an explicit cancel.
                if (Audio613070.this.audioService.isPlaying()) {
                    Audio613070.this.seekBar.postDelayed(Audio613070.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // ActivityHelper ignores the "material" argument. The answer depends on whether a class
        // from activity_000_classes can be loaded.
        return activityHelper.isParentReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio613070_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // AndromoActivity.ActivityHelper tries these names in order; the first class that loads
        // becomes the Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused, so a new message replaces the
        // one on screen and does not queue behind it.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text and LENGTH_SHORT. Later calls only change its text
                // and show it again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int track) {
        // A negative position, such as RecyclerView's -1 for no position, is ignored.
        if (track >= 0) {
            // playTrack moves the playlist's current index even when the service is not connected
            // yet.
            playTrack(track);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int track) {
        // The menu item id carries the track index and the group id carries the action.
        // onContextItemSelected decodes both. An invalid index yields an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                // A valid index with a null item still gets a generic header and the action
                // entries, but no info entry.
                menu.setHeaderTitle(item.title);
                // Group ids used here: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
                // share. onContextItemSelected switches on the same numbers.
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio.
            if (this.ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onItemContextMenu, so any row's action can be
        // resolved without saved state.
        int track = item.getItemId();
        // An item id of -1 does not belong to a track entry, so the superclass handles it.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info. The item is parked in pendingTrackItem, and showing dialog 3
        // starts the fetch in onPrepareDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(track);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingTrackItem = infoItem;
                    // onCreateDialog builds dialog 3 only the first time, but onPrepareDialog runs
                    // on every show. The fetch therefore starts anew for each request.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Write access to system settings is checked first. If it is missing,
                    // requestWriteSettingsPermission asks for it, and onActivityResult continues
                    // to the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(track);
                        if (shareItem != null) {
                            String subject = buildTrackTitle(shareItem);
                            // Without a title, the share text falls back to the app name.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, new Object[]{AppInfo.get(this, this.appNameId)});
                            }
                            // A plain-text ACTION_SEND lets the user pick any installed app that
                            // accepts shared text.
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(track);
                    // Downloads apply only to remote items that are not live streams. Group 11
                    // downloads and then plays, group 12 only downloads.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // The PendingIntent is fired when the download finishes. It replays this
                        // track through AudioService and carries a second PendingIntent that
                        // reloads the saved playlist. Each gets a fresh request code, so earlier
                        // PendingIntents are not reused.
                        int requestCode = IdGenerator.next();
                        // The playlist is read once into a local, so the playlist id in the intent
                        // and the captured list are the same one.
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.caltatix.karolgsininternet.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", track);
                        // Player type 0 is the value this class sends in every play and start
                        // intent.
                        playIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_MANAGER_PREFIX", Audio613070_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.caltatix.karolgsininternet.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio613070_PlaylistManager.createLoadIntent(this, "Audio613070_playlist.json");
                        // The load intent names the same JSON file that loadPlaylist and
                        // savePlaylist use, so the service can reload exactly this saved list.
                        playIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // If the cache service is bound it is called directly. Otherwise the same
                        // request is sent as a started-service intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownloadWithOptions(downloadItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(track);
                    // Same eligibility test as group 11, but here the download is not tied to a
                    // PendingIntent and the intent path sends AUTOPLAY false.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service. Unlike groups 12 and 19, there is no
                // started-service fallback, so nothing happens while the cache service is unbound.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(track);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 behave the same: both play the track.
            case 15:
                playTrack(track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // track is available.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestartRequested(false);
                    // The action string comes from the connected service, so this class never
                    // hard-codes the pause action. Stop below uses the same pattern.
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestartRequested(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18:
                // Group 18 resets saved progress. It also seeks to 0 when this track's playlist is
                // the one loaded in the service. Either way the list is redrawn only when
                // something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestartRequested(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            // The cache entry is keyed by the playlist's URI for that track, and
                            // its stored progress goes back to 0.
                            this.audioCacheService.setProgress(this.playlist.getUri(track), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(track), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    // Group 19 deletes the cached file, directly or through a started-service
                    // intent when the cache service is not bound.
                    AudioItem deleteItem = this.playlist.getItem(track);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private boolean hasCellularPhone() {
        // "phone" is the telephony service name passed to getSystemService.
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no
        // radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Request codes 1-3 stand for ringtone, notification sound and alarm sound.
    private void requestStoragePermission(int field, int track) {
        // The request is parked in fields because the permission answer arrives later, in
        // onRequestPermissionsResult, with only the request code. The code is the field value
        // itself, 1 to 3.
        this.pendingRequestCode = field;
        this.pendingRequestTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the user denied this before, the rationale dialog comes first. Only its positive
            // button goes on to the system request. Negative, any other button, and
            // cancel all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio613070.this.pendingRequestCode = -1;
                                Audio613070.this.pendingRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio613070.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio613070.this.pendingRequestCode);
                                return;
                            default:
                                Audio613070.this.pendingRequestCode = -1;
                                Audio613070.this.pendingRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio613070.this.pendingRequestCode = -1;
                        Audio613070.this.pendingRequestTrack = -1;
                    }
                });
                return;
            } else {
                // No rationale is due, so the system dialog opens directly. Its answer arrives in
                // onRequestPermissionsResult with the field value as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, field);
                return;
            }
        }
        // The permission is already granted, so the action runs at once. Field 3 maps to sound
        // type 4, not 3, and the same mapping is used in onRequestPermissionsResult.
        switch (field) {
            case 1:
                setAsRingtoneOrSound(track, 1);
                break;
            case 2:
                setAsRingtoneOrSound(track, 2);
                break;
            case 3:
                setAsRingtoneOrSound(track, 4);
                break;
        }
        // Clearing after the direct path leaves nothing parked, so a later onActivityResult does
        // not replay this request.
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    private boolean canWriteSettings() {
        // Below API 23 the system-settings write permission is granted at install, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ringtone, notification and alarm all need system-settings write access before storage
     * access. This step runs first and resumes in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int field, int track) {
        // The request is parked before the dialog because onActivityResult receives only request
        // code 50 and cannot tell which track or sound type was meant.
        this.pendingRequestCode = field;
        this.pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio613070.this.pendingRequestCode = -1;
                        Audio613070.this.pendingRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system page for granting settings access is opened for this package.
                        // The pending request stays stored until the page returns.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.caltatix.karolgsininternet"));
                        // onActivityResult matches request code 50 to resume the parked request.
                        Audio613070.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio613070.this.pendingRequestCode = -1;
                        Audio613070.this.pendingRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio613070.this.pendingRequestCode = -1;
                Audio613070.this.pendingRequestTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by the which argument. Back
        // or an outside touch reaches only the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The page's result code is not consulted. canWriteSettings is checked again instead,
        // because the user grants the access by toggling it on that page.
        if (request == 50) {
            if (canWriteSettings()) {
                // The flow continues to the storage-permission step only if a request was parked.
                // If access is still missing, the request is dropped.
                if (!(this.pendingRequestCode == -1 || this.pendingRequestTrack == -1)) {
                    // requestStoragePermission parks the same values again. If storage access is
                    // already granted, it performs the action at once and clears them.
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestTrack = -1;
            }
        }
        // The superclass still receives every result, including request code 50.
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        // Worked example: alarm sound chosen from the menu is group 3, then request code 3, then
        // setAsRingtoneOrSound(track, 4).
        switch (request) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRequestTrack, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRequestTrack, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRequestTrack, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }
        // Any permission result, including request codes handled by the superclass, clears the
        // parked request.
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Sound types are 1, 2 and 4. Type 3 and any other value throw IllegalArgumentException, so
     * callers must map the menu's field 3 to 4.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * The work is done by SetRingtoneService. The item and the playlist folder go along so the
     * service can locate the file. Its outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int track, int type) {
        // "mounted" is Environment.MEDIA_MOUNTED. Read-only, removed or shared storage reports a
        // different state and fails this test.
        String state = Environment.getExternalStorageState();
        // Without mounted external storage, nothing is attempted and the user sees which sound
        // type could not be set.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            // An out-of-range index leaves item null, which leads to the "could not get selected
            // item" toast below.
            if (this.playlist.isValidIndex(track)) {
                item = this.playlist.getItem(track);
            }
            if (item != null) {
                // Live streams have no fixed file, so they cannot become a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (hasCellularPhone() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item travels as a Parcelable extra, the same way it is stored in the
                    // saved-state bundle.
                    intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        // The item comes from the adapter, not the playlist, so an index the adapter cannot map
        // sends nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent unless the adapter yields an item for the index and the service is
        // connected. The playlist's current index is still moved.
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && this.audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestartRequested(false);
            // Built from the connected service's play action and class, so the intent targets
            // whichever AudioService instance is bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", track);
            // The service is started as well as bound, so it keeps playing after the activity
            // unbinds in onStop.
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi fetch the title again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // The UI refresh then happens in onServiceConnected.
                bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only while the service plays this activity's playlist.
            // Otherwise everything is reset to a disabled, "no track" state.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // Max and progress both come from the service's duration and position, so the
                    // bar's progress equals getCurrentPosition directly.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when nothing, or "no track", is shown.
                    // Now-playing and error text set by broadcasts are not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on every refresh and replaces the previous one.
                // fromUser separates drags from the progress set by code.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only in this activity's playlist. The time
                        // label follows the thumb even when no seek is sent.
                        if (fromUser && Audio613070.this.audioService != null) {
                            if (Audio613070.this.isPlayingCurrentPlaylist()) {
                                Audio613070.this.audioService.seekTo(progress);
                            }
                            Audio613070.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow isPlaying, and updatePlayPauseButtons checks the playlist
                // again.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and kept. onStop does not clear this view, unlike the seek bar and the
        // title view.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void resetProgress() {
        // Used for the Stopped broadcast. It finds the seek bar again if onStop had dropped it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void applyThemeColors(int toolbarColorSwatch) {
        // -1 means no swatch was supplied. The toolbar theme colour is used when the attribute
        // resolves. Otherwise iconColor keeps its current value.
        if (toolbarColorSwatch == -1) {
            int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, swatchTheme));
            }
        } else {
            this.iconColor = toolbarColorSwatch;
        }
        // tintColor is the muted variant. Shuffle and repeat buttons use it when their mode is off
        // and iconColor when it is on.
        this.tintColor = this.iconColor;
        int tintTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tintTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, tintTheme), this.iconColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colours with the filter colour, so one
        // drawable works for any toolbar theme.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.iconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs AndromoActivity's layout and toolbar setup, so every findViewById
        // below already sees audio_main.
        super.onCreate(savedInstanceState);
        // Receivers are registered with this manager in onStart and unregistered in onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio613070_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file.
            musicStub.setInflatedId(View.NO_ID);
            View infView = musicStub.inflate();
            if (infView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton rewButton = (ImageButton) findViewById(R.id.prev);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }
        ImageButton fwdButton = (ImageButton) findViewById(R.id.next);
        if (fwdButton != null) {
            fwdButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        boolean trackInfoRestored = false;
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recycler must exist in audio_main. It is used without a null check here and throughout
        // the class.
        this.recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager. savePlaybackState and refreshPlaylistAdapter read and
        // restore its first fully visible row.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            // This is the application's labelRes. It is 0 when the label is literal, and
            // AppInfo.get handles that case through the package manager.
            this.appNameId = AppInfo.getThemeId(this);
        }
        if (savedInstanceState != null) {
            // Track-info and refresh state come back from the bundle written in
            // onSaveInstanceState. A restored pendingTrackItem means a fetch was under way.
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // TrackInfoScrollY is written only while the dialog was open, hence the default of 0.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects and updatePlayerUi
            // decides whether to replace it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent may name a track to auto-play once the playlist and service are both
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create. The AutoPlayTrack extra read above is the only play request made
        // at creation.
        this.autoPlayPending = false;
        // If the playlist manager is already loading or expanding, no second request is started.
        // The running one reports back through PlaylistManagerReceiver.
        if (!Audio613070_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track-types and track-files arrays. Its answer chooses
            // between the manager path and building the list directly.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio613070_track_types, R.array.Audio613070_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 86 400 000 ms is 24 hours. The age limit drops to 0 while track info is shown or
                // being restored.
                long maxAgeMillis = 86400000;
                if (this.trackInfoShowing || trackInfoRestored) {
                    maxAgeMillis = 0;
                }
                // The result arrives later through PlaylistManagerReceiver. Until then
                // this.playlist stays null and the list is empty.
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlists that need no expansion are built directly from the resource arrays,
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same path, load mode and owner, so both routes build
                // equivalent playlists.
                expander.playlistPath = "Audio613070/playlist_1056546_683406_613070";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio613070_track_files, R.array.Audio613070_track_titles, R.array.Audio613070_track_descriptions, R.array.Audio613070_track_types);
                configured.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                // The playlist records this activity's class name as its owner.
                configured.ownerClassName = getClass().getName();
                this.playlist = configured.build();
                // The adapter is filled right away. audioService is still null on a new instance,
                // so any AutoPlayTrack request waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start only, expandability is computed here. After a restart it comes from
            // the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio613070_track_types, R.array.Audio613070_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio613070_PlaylistManager.isExpanding(this)) {
                // Shows the spinner now, or remembers it in progressStarted until the menu exists.
                showRefreshProgress();
            }
        }
        // The hardware volume keys then control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // An ad loads here and again in onDelayedAdLoad, which AndromoActivity.onPostCreate calls
        // right after creation.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's text colour. onPostCreate then calls
        // onToolbarSwatchReady(-1, -1), which applies the same colours once more.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress dialog while it is being fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
        // onPrepareDialog runs before every show.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog in any way clears trackInfoShowing, so it is not
                        // reopened after a restart.
                        Audio613070.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio613070.this.trackInfoShowing = false;
                    }
                }).create();
            case 3:
                // Back cancels this dialog, which runs the cancel listener below and stops the
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and forgets the
                        // pending item. removeDialog forces a fresh dialog next time.
                        if (Audio613070.this.trackInfoTask != null) {
                            Audio613070.this.trackInfoTask.cancel(true);
                            Audio613070.this.trackInfoTask = null;
                            Audio613070.this.pendingTrackItem = null;
                            Audio613070.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The resource supplies share, refresh and the mode submenus. Items are then removed or
        // changed to match this screen's state.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed (progressStarted) is replayed now.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in AndromoActivity's overload, which returns the platform default for this menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Worked example: SHUFFLE keeps the current image and uses iconColor; SEQUENTIAL sets
            // the plain shuffle icon and uses tintColor.
            int indicatorColor = this.tintColor;
            // SHUFFLE is drawn in iconColor and every other mode in tintColor.
            switch (mode) {
                case SHUFFLE:
                    indicatorColor = this.iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int indicatorColor = this.tintColor;
            int icon = R.drawable.ic_repeat_black_24dp;
            // ONE_TRACK gets the repeat-one icon. The colour filter applied last, with SRC_IN,
            // decides the final tint.
            switch (mode) {
                case OFF:
                    indicatorColor = this.tintColor;
                    icon = R.drawable.ic_repeat_black_24dp;
                    break;
                case ONE_TRACK:
                    indicatorColor = this.iconColor;
                    icon = R.drawable.ic_repeat_one_black_24dp;
                    break;
                case ALL_TRACKS:
                    indicatorColor = this.iconColor;
                    icon = R.drawable.ic_repeat_black_24dp;
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicatorColor = this.tintColor;
                    icon = R.drawable.ic_repeat_black_24dp;
                    break;
            }
            // Worked example: ONE_TRACK gives the repeat-one icon in iconColor; OFF gives the
            // plain repeat icon in tintColor.
            repeatView.setImageDrawable(getResources().getDrawable(icon));
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both modes are read from preferences, so the indicators show the stored choice even
        // before any playlist exists.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast; it never scrolls the list to a track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and current track are saved before the playlist is rebuilt
                // from resources.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    // The repeat items need a playlist. Without one they return false and the
                    // superclass receives the item.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String subject = "";
                // The share text prefers the service's current title, plus the URI for streams.
                // Without a service track it uses the playlist's current item, and it falls back
                // to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // Worked example: now-playing "Song" gives listening_to("Song"). A stream
                        // item then gets a space and its URI appended.
                        subject = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    subject = buildTrackTitle(this.playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, new Object[]{AppInfo.get(this, this.appNameId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", subject);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the superclass also receives them
                // after the mode has been set. The repeat items are not passed on.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop action is sent without checking which playlist the service holds.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            // Only SHUFFLE reorders the list. SEQUENTIAL just stores the mode on the playlist.
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold its own Playlist instance, so its mode is set too. It is shuffled
        // separately when it lacks the same items or when this activity has no playlist.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isShuffledLike(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Written to getPrefs's file, which getShuffleMode reads. Every later build or load
        // therefore uses this mode.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so
                // renaming a constant breaks stored values. commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            // The service gets the mode through its setter, while the activity's playlist field is
            // set directly. Both are updated because they may be different instances.
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The getString default is never null and valueOf never returns null. The fallback
            // chain below is therefore reached only when the preferences are unavailable. An
            // unknown stored name throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same rule as for the shuffle mode: the fallbacks apply only when the preferences are
            // null.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in this fixed-name private file. List position and current
        // track go to getPreferences, a separate per-activity file.
        return getSharedPreferences("com.caltatix.karolgsininternet.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int selectedShuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleItem = shuffleSubMenu.findItem(selectedShuffleId);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below check repeat_mode_off.
                int selectedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedRepeatItem = repeatSubMenu.findItem(selectedRepeatId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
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
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives being killed in the background.
        savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully on screen, for example in a very short window.
            int listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible. Position 0 is stored instead.
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (this.playlist != null) {
                        // The playlist fields are written only when a playlist exists. listIndex
                        // is written on every call.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and a playlist both exist and the service holds this same
        // playlist.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when
        // playing this activity's playlist.
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        // Looked up on demand in case onCreate found no button yet.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and shown again after
        // a restart.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED triggers a new expansion, SAVED a load
        // with the 24-hour limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio613070_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 24-hour limit that a fresh create uses when no track info is open.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unfinished track-info fetch is saved so onCreate can tell a fetch was restored.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // lastBadHtml is saved so that skipping the metadata download for that URI still applies
        // after a restart.
        outState.putString(BAD_HTML_KEY, this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is captured only while the info dialog is open. Otherwise the earlier
        // value is saved.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Saved on every call, whether or not the dialog is open; null values come back as null.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // onCreate uses StatusText to restore the title before the service reconnects.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read here, while the intents below still send type 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind is started once. serviceBinding stays true until onStop, which blocks a second
        // bind while one is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed, but binding alone does not start it.
            // playTrack's startService does that.
            Intent intent = new Intent("com.caltatix.karolgsininternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers are created here and unregistered in onStop. The null checks keep
        // them paired one to one.
        if (this.audioServiceReceiver == null) {
            // AudioServiceReceiver handles these actions. TRACK_CHANGED is received but changes
            // nothing in onReceive.
            IntentFilter filter = new IntentFilter("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Both outcomes of SetRingtoneService, success and error, reach SetRingtoneReceiver.
            IntentFilter filter2 = new IntentFilter("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.caltatix.karolgsininternet.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // All five outcomes of the playlist manager. Only LOADED, NOT_LOADED, EXPANDED and an
            // expand error change this screen.
            IntentFilter filter3 = new IntentFilter("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        // On a restart audioService still refers to the service from the previous bind, because
        // only onDestroy clears it, so the UI uses that reference until the new connection
        // arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio613070_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager writes the list to Audio613070_playlist.json, the file that onCreate and
            // onRestart load later.
            savePlaylist();
        }
        // The background cache pass is cancelled so it does not touch the activity after stop.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        stopBlink();
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding covers a pending bind as well as an established one, so both flags are
            // cleared together.
            unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Each receiver is unregistered and nulled, so onStart creates and registers a new one. No
        // broadcast reaches the stopped screen.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also sets progressStarted to false, so the spinner is not replayed on the next menu
        // creation.
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this before it looks up the toolbar.
        setContentView(R.layout.audio_main);
    }

    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once. Later loads swap its playlist, so the adapter and its
            // click listeners are reused.
            if (this.recyclerView.getAdapter() == null) {
                // This activity is passed three times, as the context and as the listener
                // interfaces. The row layout is audio_list_row_audio613070.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio613070));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                // The list returns to the position saved by savePlaybackState, or 0 when none is
                // saved.
                int listPosition = sharedPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    // Worked example: if savePlaybackState stored 12, the list scrolls until row
                    // 12 is visible.
                    this.layoutManager.scrollToPosition(listPosition);
                }
            }
            if (!(this.playlist == null || this.audioService == null)) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play fires when the service is active, or paused on another playlist.
                    // It does not restart a paused session of this same playlist. The request is
                    // consumed either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlink() {
        // This acts only after the time view has been looked up. The label is then forced visible,
        // so stopping mid-blink never leaves it hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Loading is asynchronous. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.action.LOAD", null, this, Audio613070_PlaylistManager.class);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613070_playlist.json");
        // Callers pass 86 400 000 (24 hours) or 0.
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Built with the application context, while loadPlaylist and savePlaylist build their
        // intents with the activity.
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio613070_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio613070/playlist_1056546_683406_613070";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template playlist is handed over through the manager's static slot before the
        // service starts. The intent itself carries only resource ids and the file name.
        Audio613070_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio613070_track_files);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio613070_track_titles);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio613070_track_descriptions);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio613070_track_types);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613070_playlist.json");
        // The expanded list is also written to the JSON file, so later starts can load it.
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts at once. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.action.SAVE", null, this, Audio613070_PlaylistManager.class);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613070_playlist.json");
        // The list to save is passed through the static slot, not the intent, so it must be set
        // before startService.
        Audio613070_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // From here the service's current track is carried over. If the service list still
                // matches the playlist being replaced, the index mapping is skipped. If it is
                // neither that playlist nor the same as the new one, the service keeps its own
                // list and nothing is handed over.
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is actually playing. Otherwise the item is searched for in the
                    // new list, first by equality and then by URI. A miss yields -1, and the new
                    // list's index is left unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Worked example: the service plays item X, which sits at index 3 of
                            // its own list; X is at index 5 of newPlaylist, so newPlaylist's
                            // current index becomes 5.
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
                // The new list takes over the service's playback state, so Paused or Playing
                // survives a reload.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // When the service holds no playlist at all, the new one is handed over without any
            // index mapping.
            this.audioService.setPlaylist(newPlaylist);
            // Only startPosition is reset here; the restart flag is left as it is.
            this.audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered in progressStarted and replayed by
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            // The progress layout replaces the refresh icon in the action bar until
            // hideRefreshProgress clears the action view.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressStarted = false;
            return;
        }
        this.progressStarted = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressStarted = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same contentAdLayout that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            // cancel(true) also interrupts the task's background thread, so a fetch still running
            // is stopped.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        // The service reference is dropped so callbacks arriving after destroy find no service.
        this.audioService = null;
        super.onDestroy();
    }

    private boolean isNewBadHtml(String badHtml) {
        // True only for a non-null URI that differs from lastBadHtml. A URI equal to lastBadHtml
        // skips the metadata download.
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorSwatch, int colorSwatch) {
        // -1 means no toolbar swatch, and the controls keep their background. applyThemeColors
        // handles -1 for the icon swatch itself.
        if (toolbarColorSwatch != -1) {
            this.toolbarColor = toolbarColorSwatch;
            // The cast requires the music controls root to be a LinearLayout; any other view type
            // would throw ClassCastException.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(colorSwatch);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show, so a restarted activity
        // rebuilds it from the restored bundle.
        if (id == 2) {
            // If trackInfoShowing is false, the dialog shows whatever the view held before.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to a "no title" text. Each later section shows its
                    // heading, line and text only when its value is non-empty, and otherwise hides
                    // all three (GONE).
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(this.trackInfoArtist);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }
                View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                View line2 = this.trackInfoView.findViewById(R.id.album_line);
                TextView text3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (text3 != null) {
                        text3.setText(this.trackInfoAlbum);
                        text3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (text3 != null) {
                        text3.setVisibility(View.GONE);
                    }
                }
                View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                View line3 = this.trackInfoView.findViewById(R.id.year_line);
                TextView text4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (text4 != null) {
                        text4.setText(this.trackInfoYear);
                        text4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (text4 != null) {
                        text4.setVisibility(View.GONE);
                    }
                }
                View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (text5 != null) {
                        text5.setText(this.trackInfoShoutcast);
                        text5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (text5 != null) {
                        text5.setVisibility(View.GONE);
                    }
                }
                View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                View line5 = this.trackInfoView.findViewById(R.id.description_line);
                TextView text6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading5 != null) {
                        heading5.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (text6 != null) {
                        text6.setText(this.trackInfoDescription);
                        text6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out. Scrolling
                        // earlier would be clamped to the unlaid content.
                        final ScrollView sv2 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv2 != null) {
                            sv2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv2.scrollTo(0, Audio613070.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    return;
                }
                if (heading5 != null) {
                    heading5.setVisibility(View.GONE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.GONE);
                }
                if (text6 != null) {
                    text6.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The item decides which task fetches the info: a live stream uses Downloader, an
            // asset uses AssetTrackInfoTask, and anything else uses FileTrackInfoTask.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams fetch server metadata unless this URI matches lastBadHtml. In that
                // case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        Audio613070$16 metadataListener = new Audio613070$16(this, item);
                        Downloader downloader = new Downloader(metadataListener);
                        // The task is stored before execute, so a cancel from the progress dialog
                        // can reach it right away.
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                Audio613070$17 infoListener = new Audio613070$17(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(infoListener);
                    this.trackInfoTask = assetTrackInfoTask;
                    try {
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are resolved under the playlist folder when one is set. For
                        // example, folder "F" and uri "a.mp3" give "F/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws for a missing or compressed asset. Such a failure ends in
                        // the catch below.
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            // The failure is reported by a posted runnable, which runs after
                            // onPrepareDialog has returned.
                            this.handler.post(new Audio613070$18(this, item));
                        }
                    }
                    return;
                }
                FileTrackInfoTask metadataTask = new FileTrackInfoTask(infoListener);
                this.trackInfoTask = metadataTask;
                // For every other item the URI string itself is passed to the file task.
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no item pending, for instance after a cancel, the progress dialog is removed
            // and a toast says the track info is unavailable.
            if (this.handler != null) {
                this.handler.post(new Audio613070$19(this));
            }
        }
    }

    // Track-info steps the $17/$18 callbacks take: drop the finished task, scroll to the top,
    // drop the pending item.
    void clearTrackInfoTask() { trackInfoTask = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void clearPendingTrackItem() { pendingTrackItem = null; }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The task and the pending item are cleared on the calling thread. The dialog swap is
        // posted to the handler.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) dismisses the progress dialog and discards it, so the next
                    // info request builds a new one.
                    Audio613070.this.removeDialog(3);
                    // Without metadata the item title is shown alone.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        Audio613070.this.trackInfoTitle = item.title;
                        Audio613070.this.trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // The station name is added after a blank line. The Shoutcast block lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        Audio613070.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        // A streamStatus of 0 selects the offline text; any other value selects
                        // online.
                        Audio613070.this.trackInfoShoutcast = Audio613070.this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + Audio613070.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + nl + Audio613070.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + nl + Audio613070.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + nl + Audio613070.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    // Artist, album and year are cleared, so values from a previous file track do
                    // not linger.
                    Audio613070.this.trackInfoArtist = "";
                    Audio613070.this.trackInfoAlbum = "";
                    Audio613070.this.trackInfoYear = "";
                    Audio613070.this.trackInfoDescription = item.description;
                    Audio613070.this.trackInfoScrollY = 0;
                    Audio613070.this.trackInfoShowing = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above.
                    Audio613070.this.showDialog(2);
                    Audio613070.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extra fields go in parentheses, comma-separated. Title "Song", artist "A" and
                // album "B" give "Song (A, B)". With no title, the URI is used instead.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Worked example: title "Song" with album "B" and year "Y" but no artist
                        // gives "Song (B, Y)".
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Streams get their URI appended after a space, so the shared text links the
                // stream.
                if (item.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        // The result is always wrapped in listening_to, even when trackTitle is empty.
        return getString(R.string.listening_to, new Object[]{trackTitle});
    }

    /**
     * Registered in onStart and unregistered in onStop, so it reacts only while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist. Another screen's playback therefore never touches these controls.
            if (!Audio613070.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.caltatix.karolgsininternet.extra.STATE");
                intent.getIntExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name a PlaybackState constant.
                // Otherwise valueOf throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(playerState);
                switch (newState) {
                    case Preparing:
                        if (Audio613070.this.audioService != null) {
                            // Preparing already shows pause, so the user can stop a track that is
                            // still loading.
                            Audio613070.this.setTrackTitle(Audio613070.this.audioService.getNowPlayingText());
                        }
                        Audio613070.this.updatePlayPauseButtons(true);
                        Audio613070.this.stopBlink();
                        if (Audio613070.this.seekBar != null) {
                            Audio613070.this.seekBar.setProgress(0);
                        }
                        Audio613070.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress looks up the seek bar again if onStop had dropped it.
                        Audio613070.this.resetProgress();
                        Audio613070.this.updatePlayPauseButtons(false);
                        Audio613070.this.stopBlink();
                        // On stop, the title is blanked, but a "no track" message is kept as it
                        // is.
                        if (Audio613070.this.statusText != null && !Audio613070.this.statusText.equals(Audio613070.this.getString(R.string.no_track))) {
                            Audio613070.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi refreshes the max, position, title and listener, and
                        // restarts the once-a-second progress loop.
                        Audio613070.this.updatePlayerUi();
                        Audio613070.this.updatePlayPauseButtons(true);
                        Audio613070.this.stopBlink();
                        break;
                    case Paused:
                        Audio613070.this.updatePlayPauseButtons(false);
                        // While paused, play is shown and the elapsed time blinks until the next
                        // state change calls stopBlink.
                        Audio613070.this.startBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, including the default case.
                RecyclerView.Adapter<?> adapter = Audio613070.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio613070.this.seekBar != null) {
                    // An absent SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.caltatix.karolgsininternet.extra.SEEK_POSITION", 0);
                    Audio613070.this.seekBar.setProgress(seekPosition);
                    Audio613070.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.caltatix.karolgsininternet.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". While stopped, any other text is
                // replaced by an empty title unless "no track" is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio613070.this.getString(R.string.no_track);
                } else if (Audio613070.this.audioService != null && Audio613070.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio613070.this.statusText != null && !Audio613070.this.statusText.equals(Audio613070.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio613070.this.setTrackTitle(nowPlayingText);
            } else if (!"com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.caltatix.karolgsininternet.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title. A missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio613070.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.caltatix.karolgsininternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This decision is made before this.playlist is replaced. The service is updated
                // only when it is connected and holds either no playlist or the same playlist as
                // the old one. A null service always yields false, which keeps the setPlaylist
                // call below from running on null.
                if (Audio613070.this.audioService == null
                        || Audio613070.this.audioService.getPlaylist() != null && !Audio613070.this.audioService.getPlaylist().isSamePlaylist(Audio613070.this.playlist)) {
                    updateService = false;
                }
                // The stored preferences are reapplied to the loaded list, so the user's shuffle
                // and repeat choice wins over whatever was saved with the playlist.
                Playlist.RepeatMode repeatMode = Audio613070.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio613070.this.getShuffleMode();
                // The loaded list comes from the manager's static slot, not from the broadcast
                // intent.
                Playlist loaded = Audio613070_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio613070.this.playlist = loaded;
                    Audio613070.this.playlist.repeatMode = repeatMode;
                    Audio613070.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service; updateService
                    // can hand it over again below.
                    Audio613070.this.syncServicePlaylist(Audio613070.this.playlist);
                    Audio613070.this.refreshPlaylistAdapter();
                    Audio613070.this.updateModeIndicators();
                    // A freshly loaded list is written back right away through the playlist
                    // manager.
                    Audio613070.this.savePlaylist();
                    if (updateService) {
                        Audio613070.this.audioService.setPlaylist(Audio613070.this.playlist);
                        Audio613070.this.audioService.startPosition = 0;
                    }
                    Audio613070.this.updatePlayerUi();
                    if (Audio613070.this.audioService != null && Audio613070.this.isPlayingCurrentPlaylist()
                            && Audio613070.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio613070.this.startBlink();
                    }
                }
                return;
            }
            // With no saved playlist to load, the list is rebuilt from the resource arrays. The
            // result arrives later as PLAYLIST_EXPANDED.
            if ("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio613070.this.expandPlaylist();
                return;
            }
            if ("com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio613070.this.audioService == null
                        || Audio613070.this.audioService.getPlaylist() != null && !Audio613070.this.audioService.getPlaylist().isSamePlaylist(Audio613070.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio613070.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio613070.this.getShuffleMode();
                Playlist expanded = Audio613070_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio613070.this.playlist = expanded;
                    Audio613070.this.playlist.repeatMode = repeatMode;
                    Audio613070.this.playlist.shuffleMode = shuffleMode;
                    Audio613070.this.syncServicePlaylist(Audio613070.this.playlist);
                    Audio613070.this.refreshPlaylistAdapter();
                    Audio613070.this.updateModeIndicators();
                    if (updateService) {
                        Audio613070.this.audioService.setPlaylist(Audio613070.this.playlist);
                        Audio613070.this.audioService.startPosition = 0;
                    }
                }
                // The refresh indicator is cleared even when the manager returned no playlist, so
                // it never stays spinning after an expand.
                Audio613070.this.hideRefreshProgress();
                return;
            }
            if (!"com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.caltatix.karolgsininternet.Audio613070.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name. An unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expand error affects the UI here: it stops the refresh
                        // indicator. Load and save errors are ignored.
                        case ERROR_EXPANDING:
                            Audio613070.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks each playlist item's cache marks against the files on disk and the service's playback
     * state. The activity field must be set before execute, because doInBackground uses it without
     * a null check.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio613070 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the background pass changed a mark and the task was
            // not cancelled, for example by onStop.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // This runs off the main thread and reads the activity's fields directly. A playlist
            // swapped in meanwhile is picked up on the next field read, because later reads go
            // through this.activity.playlist and not this local.
            Playlist playlist = this.activity.playlist;
            boolean modified = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network availability is read once per pass, before the loop starts.
                boolean online = NetworkChecker.isAvailable();
                if (this.activity.audioService != null) {
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against an empty item,
                    // so the per-item play-state marks below are not applied.
                    AudioItem playingItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                // Worked example: an entry marked cached whose file is gone gets
                                // cached false; an entry in DOWNLOADED gets cached true if its
                                // file exists and state NONE if it does not.
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // An entry stays flagged as cached only while its file is still on
                                // disk. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only while online, and only for
                                // remote items that are not live streams.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !sameItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The item the service is currently on gets a fresh mark: STREAMING or
                            // PLAYING while sound is running, PAUSED while paused. It is left as
                            // it is when stopped.
                            if (playing && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Queued downloads are not
                    // restarted and no play marks change.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index. The index
            // is 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this playlist to the service, even if the service was
                    // playing another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Worked example: a playlist whose current index is 4 starts at track 4.
                    intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop act on whatever the service is playing. They skip the
                    // playlist check that previous and next make.
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a confirming
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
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
    }
}
