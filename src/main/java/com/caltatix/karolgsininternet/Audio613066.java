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

public class Audio613066 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as the
     * "GettingTrackInfo" parcelable, so after recreation onCreate sees a pending fetch and
     * onPrepareDialog can start it again.
     */
    AudioItem pendingTrackItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View infoView;
    /**
     * Background color for the music-control bar, taken from onToolbarSwatchReady when the value
     * passed in is not -1.
     */
    private int swatchColor;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same playlist, and after that, index and shuffle changes made on
     * either side are seen by both.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop. Together
     * with serviceBinding it keeps onStart and playTrack from issuing a second bindService while
     * one is pending or live.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so a bind still waiting for
     * its connection also counts as in progress.
     */
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast instance is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls. applyColorTheme overwrites this initial value in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators in their off state. applyColorTheme derives it from activeColor through
     * the toolbar theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    /**
     * The four menu flags start true and no code in this class reassigns them. onItemContextMenu
     * reads them to decide which entries to add, and onContextItemSelected reads them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the paused-state blink. The blink runnable shows the elapsed-time view when it is
     * true, then flips it, so successive ticks alternate the view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity.
     * Track-info callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the resource arrays need the playlist manager to expand them. It is saved in
     * instance state, and onRestart and onStop act on the manager only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether a title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * A request to start track 0 once both the service and the playlist are ready.
     * onServiceConnected or showPlaylist consumes it, whichever finds both present first.
     */
    private boolean pendingAutoPlay;
    private boolean retaining;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The refresh action of the options menu. It is null until onCreateOptionsMenu runs, or when
     * the menu drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before refreshItem existed.
     * onCreateOptionsMenu starts it once the item is there, and the value is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh action. It is set when the playlist is
     * expandable, because refresh re-expands it.
     */
    private boolean needRefresh;
    /**
     * The running track-info task. The progress dialog's cancel listener and onDestroy cancel it,
     * and its completion callbacks clear it.
     */
    InfoTask infoTask;
    private CacheSyncTask cacheTask;
    /**
     * Uri that isNewBadHtml compares against. A live-stream uri equal to it skips the metadata
     * download and shows empty metadata instead. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the description in dialog 2. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog restores it after layout.
     */
    int infoScrollY;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text of dialog 2. They are saved in instance state so the
     * dialog can be rebuilt after recreation without fetching again. An empty string hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean initialized = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeId. Share uses it with AppInfo.get to
     * name the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * reset to -1 once used, so a reconnect does not start playback again.
     */
    private int autoPlayTrack = -1;
    /**
     * Tone action waiting on a permission round trip: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The same number is used as the storage-permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index the pending tone action applies to, or -1. It is cleared together with
     * pendingRingtoneType whenever the request finishes or is declined.
     */
    private int pendingTrackIndex = -1;
    /**
     * Handle connection to AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference.get(), which can yield
            // null. That is why each later step here checks audioService again.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Updates the seek bar, times and title from the service before the playlists are
            // reconciled, so a reconnect shows the current state straight away.
            refreshPlaybackUi();
            // If the service is paused on this screen's playlist, the elapsed time starts blinking
            // again, as it would after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            Playlist serviceList = null;
            if (playlist != null && audioService != null) {
                serviceList = audioService.getPlaylist();
                // Three cases follow. If the service has a non-empty list that is the same
                // playlist, the activity adopts the service's instance and points the adapter at
                // it, so the current index and state are shared. If the service list is null or
                // empty, the activity's list is handed over. A different non-empty list is left
                // alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setRestartRequested(false);
                        PlaylistAdapter stationListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (stationListAdapter != null)
                            stationListAdapter.setPlaylist(serviceList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestartRequested(false);
                }
                // A track from the launching intent takes precedence over the generic request for
                // track 0. Both are consumed here so they fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are read back from preferences, not from either playlist, so they show
            // the saved modes even before a playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }};
    /**
     * Handle connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection selects "audio_cache.dat" first and then passes
            // "Audio613066_cache.dat" to mergeCache, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio613066_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheBinding is dropped together with the bound flag, so nothing keeps a binding
            // after the service goes away.
            cacheBinding = null;
        }};
    /**
     * BlinkTimer controller.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds share text for a track. The title is followed by any non-empty album, artist and year
     * in parentheses, separated by commas. For a stream the uri is appended after a space. With no
     * title, the uri alone is used. For example, title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". The result is always passed through the listening_to
     * format, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = itemTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = itemTitle;
                }
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second stage of a tone request, after write-settings access. It records the pending request,
     * then checks external-storage write permission. When the permission is missing, it either
     * explains first or asks directly. When it is held, it sets the tone at once and clears the
     * pending state.
     */
    private void applyRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the need
            // before the system prompt. Declining or cancelling clears the pending request so no
            // stale tone action is left behind.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The tone type is used as the request code.
                                // onRequestPermissionsResult maps codes 1, 2 and 3 back to the
                                // matching RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio613066.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Codes 1 to 3 map to ringtone, notification and alarm. Any other code sets nothing,
            // but the pending state is still cleared.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to expandPlaylist.
     * maxAgeMillisecs is passed through for the manager to judge the file's age.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.LOAD", null, this, Audio613066_PlaylistManager.class);
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613066_playlist.json");
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    // Track-info steps the $17/$18 callbacks take: drop the finished task, scroll to the top,
    // drop the pending item.
    void clearTrackInfoTask() { infoTask = null; }
    void resetTrackInfoScroll() { infoScrollY = 0; }
    void clearPendingTrackItem() { pendingTrackItem = null; }

    /**
     * Shows dialog 2 for a live stream from its Shoutcast metadata. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler so it runs on the handler's
     * thread, whatever thread delivers the callback.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the "getting track info" progress dialog before the info dialog
                    // opens.
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    String status = "";
                    // ShoutcastMetadata.empty() is compared by reference, so only that exact
                    // object counts as "no metadata". With metadata, a non-empty song title goes
                    // below the item title after two line separators. The status block lists
                    // online state, listeners, peak, maximum and bitrate on separate lines.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                                 item.title + lineSep + lineSep + metadata.getSongTitle() :
                                 item.title);
                        status = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Shoutcast data has no artist, album or year here, so they are set to empty
                    // strings. That hides those sections in onPrepareDialog instead of leaving
                    // values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the indicator that shows the status of shuffle mode.
     * @param mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Only SHUFFLE leaves the current drawable and just applies the active tint. The other
        // modes also reset the drawable to the plain shuffle icon with the inactive tint.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode and save it.
     * @param mode
     * @param message
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when isShuffledLike reports it differs from the
            // activity's list, so a list shared with the service is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isShuffledLike(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored. getShuffleMode turns it back with valueOf, so renaming
                // an enum constant would break saved preferences.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu-driven calls pass null and show no toast. Indicator taps pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the indicator that shows the status of repeat mode.
     * @param mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon
        // and differ only in tint.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the line before, so the indicator
                    // ends up with the active tint.
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode and save it.
     * @param mode
     * @param message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode directly, and the activity's playlist gets it as a field,
        // since the two may be different instances.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
            // The same click listener serves both buttons, so callers tell OK from Cancel by the
            // `which` argument. Dismissing the dialog any other way goes to the cancel listener.
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show either play button or pause button, depending on whether music is playing.
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this screen's playlist. Otherwise the play
        // button stays visible. The two buttons are always set to opposite visibility, and their
        // views are found once and cached.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's metadata is downloaded.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Whether the cached file at the given path exists.
     */
    private boolean cachedFileExists(String path) {
        // False when the cache service is not connected or the path is null or empty. Otherwise it
        // asks the service for the cached file's location and checks that the file exists on disk.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * First stage of a tone request on devices that need system-settings write access. On
     * confirmation it opens the system screen for this package with request code 50, and
     * onActivityResult continues the request from the pending fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.caltatix.karolgsininternet"));
                        startActivityForResult(requestIntent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Bring the service's playlist in line with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service, keeping the service's current track
        // selected in it. If the service's list no longer matches the activity's old list and is
        // not the same playlist as the new one, the method returns without touching the service.
        // That leaves another screen's playback alone.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track the service is playing selected in the new playlist.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copies the service's playback state into the new list so row rendering reflects
                // what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once, with empty text, and then
        // has its text replaced for each message.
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
     * Apply the specified color, or if color = -1, the color of the toolbar theme,
     * to the relevant UI controls.
     * @param color
     */
    private void applyColorTheme(int color) {
        // -1 asks for the toolbar theme's text color. If the toolbar theme attribute cannot be
        // resolved, activeColor keeps its previous value. inactiveColor starts equal to
        // activeColor and becomes the theme's secondary text color whenever the theme resolves.
        if (color == -1) {
            // Apply default theme color scheme.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeResId)
                );
                color = activeColor;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.resolveTheme(this, toolbarThemeResId),
                activeColor
            );
        }
        // Play, pause, previous, next, the title and both time labels get the active color. The
        // shuffle and repeat indicators get the inactive color until updateShuffleIndicator or
        // updateRepeatIndicator retints them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
   }

    /**
     * Set the stream or file as a sound (ringtone, alarm tone, or notification sound).
     */
    private void setAsSound(int index, int ringtoneType) {
        // Checks run in this order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and the device has phone service unless the type
        // is not a ringtone. Only when all pass is the item, its playlist folder and the type sent
        // to SetRingtoneService. Each failing check shows its own long toast.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text showing the total time of the current track.
     * @param value
     */
    private void setTotalTimeText(String value) {
        // The view is looked up once and cached. A missing view makes this a no-op.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * Initiate playback at the specified track index in the current playlist.
     * @param index
     */
    private void playTrack(int index) {
        // The item is fetched from the adapter, not the playlist, so nothing plays until the list
        // is shown. The service receives the playlist, a zero start position and the play action
        // with the index.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestartRequested(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi fetch the now-playing
                // text again instead of keeping the previous track's title.
                titleView = null;
                // If the service is not bound yet, binding with the same intent lets
                // onServiceConnected refresh the UI. Otherwise the UI is refreshed here at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Set the text showing the elapsed time of the current track.
     * @param value
     */
    private void setCurrentTimeText(String value) {
        // Looked up once and cached. This same view is the one the blink runnable toggles.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager constants,
     * not the 1 to 3 menu codes.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Ask the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays in the background. A playlist description
        // with the saved modes and owner class is stored through the static setCurrentPlaylist,
        // then the EXPAND intent carries the four array ids and asks for a save afterwards. The
        // result comes back as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation
        // started here.
        Intent serviceIntent = new Intent("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio613066_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio613066/playlist_1056546_683406_613066";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio613066_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio613066_track_files);
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio613066_track_titles);
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio613066_track_descriptions);
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio613066_track_types);
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613066_playlist.json");
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later swaps the playlist into it. The list then scrolls
     * to the "listIndex" position saved by savePlaybackState. Without a recycler view nothing
     * happens.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio613066));
        }
        else {
            PlaylistAdapter stationListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (stationListAdapter != null) {
                stationListAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int topIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
        // Pending auto-play only starts when it would not interrupt anything: the service must be
        // stopped, or paused on a different playlist. autoPlayTrack is cleared either way, and
        // with neither request pending the method returns early. If the service is not connected
        // yet, both requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else
                return;
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every activity that uses this name. It is separate
        // from getPreferences, which holds this activity's list position.
        return getSharedPreferences("com.caltatix.karolgsininternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so the fallback chain through the playlist and the service
     * runs only if getPrefs returns null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * The same pattern as getRepeatMode. It defaults to SEQUENTIAL, and valueOf throws on an
     * unrecognised stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's playback state name and current index. showPlaylist reads "listIndex"
     * back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        stateEditor.putString("playerState", playlist.playbackState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected and its playlist is the same playlist as this
        // screen's. Receivers, buttons and the seek bar use it to ignore playback of other lists.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M no write-settings grant exists, so this returns true there. From M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as having phone service. Only a device that reports
     * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and blocks setting
     * ringtones.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;
        return result;
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Before the menu
     * exists, only the request is recorded, so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the progress action view and clears any pending request, whether or not the menu
     * exists yet.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the cached reference. When the
     * service plays this playlist, the bar is enabled; once the service is prepared, the bar's
     * maximum becomes the duration and the progress the current position. A position or duration
     * of -1 shows "0:00". Otherwise all controls are reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only if no title view is
                    // cached or nothing meaningful is shown. That keeps an error message or other
                    // text already set.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    setTotalTimeText(timeText);
                    // Starts the one-second progress poll only while playing. The poller
                    // reschedules itself for as long as playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list.
                        // The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps a playing or paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to
     * "Audio613066_playlist.json". Completion comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.action.SAVE", null,
                this, Audio613066_PlaylistManager.class);
        serviceIntent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME", "Audio613066_playlist.json");
        Audio613066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void stopBlinking() {
        // Stops the blink and forces the time view visible, so stopping mid-blink never leaves the
        // view hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background task to sync playlist items with cache information.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio613066 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Goes over every playlist item tracked by the cache service and brings its cache
            // state in line with the files and with playback. It returns TRUE when any state
            // changed, so onPostExecute knows to redraw the list. Each loop stops early once the
            // task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean success;
                boolean keepStatus = NetworkChecker.isDownloadAllowed();
                boolean canDownload = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is used as the
                    // current item, so the playing-state updates below apply to no row of this
                    // list.
                    AudioItem currentItem = (inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean inCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only if keepStatus holds and the file
                                    // still exists. For example, an item marked cached whose file
                                    // was deleted is set uncached and counts as a change.
                                    success = keepStatus && activity.cachedFileExists(cacheItem.fileName);
                                    if (!success) {
                                        activity.cacheService.setCached(filename, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    success = keepStatus && activity.cachedFileExists(cacheItem.fileName);
                                    if (success) {
                                        activity.cacheService.setCached(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above, so a change made in this pass does not affect the queued
                                // and playing checks that follow.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!inCurrentPlaylist || !inCurrentItem) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the state unchanged.
                            if (inCurrentPlaylist && inCurrentItem) {
                                CacheItem.CacheState status;
                                AudioCacheService cacheService;
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying || activity.audioService.isPaused()) {
                                    if (isPlaying) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheService = activity.cacheService;
                                            status = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            cacheService = activity.cacheService;
                                            status = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else {
                                        cacheService = activity.cacheService;
                                        status = CacheItem.CacheState.PAUSED;
                                    }
                                    cacheService.setStatus(filename, status);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player, only the file-existence checks above are
                    // repeated; no download starts and no playing states change.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    success = keepStatus && activity.cachedFileExists(cacheItem.fileName);
                                    if (!success) {
                                        activity.cacheService.setCached(filename, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    success = keepStatus && activity.cachedFileExists(cacheItem.fileName);
                                    if (success) {
                                        activity.cacheService.setCached(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Runs on the main thread through LocalBroadcastManager. Each manager result drives
            // the same sequence: adopt the new playlist, align the service, show it, then restore
            // the indicators.
            String action = intent.getAction();
            if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list, or holds the same playlist as the one being replaced, and only then is
                // the service given the new list below.
                boolean hasTracks = (audioService != null && (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio613066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded file may carry other modes, so the saved preferences are applied
                    // on top before anything uses the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written straight back through the manager. The expanded
                    // branch below skips this step because its request already asked for a save
                    // after expanding.
                    savePlaylist();
                    if (hasTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead.
                expandPlaylist();
            }
            else if ("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasTracks = (audioService != null && (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio613066_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (hasTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playback are dropped before any UI is touched.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.caltatix.karolgsininternet.extra.STATE");
                intent.getIntExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name. Preparing shows the new title and
                // the pause button with the time reset. Playing runs a full refresh. Paused shows
                // play and starts blinking. Stopped resets the bar and time, and blanks the title
                // unless it already reads no_track.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // After any state change the rows are redrawn so each shows its playback marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar reference is null after onStop, so position updates are dropped
                // until the next refresh finds the view.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.caltatix.karolgsininternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.caltatix.karolgsininternet.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and a real
                // title is shown, the title is blanked instead, which matches the Stopped case
                // above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.caltatix.karolgsininternet.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
         }
     }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.caltatix.karolgsininternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Polls the service once a second while playing and reschedules itself on the seek bar. It
     * stops as soon as playback is not playing, or once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio613066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached, passing the "material"
        // style name.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
        // grant now held, the pending tone request moves to the storage-permission stage. Without
        // it, the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Listener methods

    /**
     * Handle clicks for music controls.
     */
    @Override
    public final void onClick(View view) {
        // Transport and indicator clicks. Play hands this screen's playlist to the service and
        // plays its current index, or 0 with no playlist. Pause and stop only need a connected
        // service.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    Audio613066.getEventName();
                    Audio613066.this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous and next go through the service.
                // Otherwise the selection moves in the local playlist and the rows are redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode, not the playlist's field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handle selection of context menu item. The group id selects the
     * operation; the item id is the list position of the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id carries the row index, as
        // onItemContextMenu builds them. An item id of -1 and unknown groups go to super. Handled
        // groups return true even when their feature flag turns the action off.
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Tone requests go through two stages: write-settings access first, then
                        // storage permission inside applyRingtoneWithPermission. Each stage stores
                        // the pending type and index so the request can resume after the system
                        // screen or prompt.
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendAudioIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Share text comes from buildNowPlayingText, with a fallback to
                                // the app name from appNameId when that text is empty.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.get(this, appNameId));
                                sendAudioIntent = new Intent(Intent.ACTION_SEND);
                                sendAudioIntent.setType("text/plain");
                                sendAudioIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendAudioIntent != null) {
                            startActivity(sendAudioIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The live-stream test here has no effect. onPrepareDialog for dialog
                            // 3 decides between the metadata and tag paths, using
                            // pendingTrackItem.
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Download with auto-play: the play intent is wrapped in a
                            // PendingIntent with a fresh IdGenerator request code so separate
                            // downloads do not share one PendingIntent. The intent also carries
                            // the playlist id, the manager's action prefix, the title and a
                            // PendingIntent that reloads the playlist file.
                            int downloadId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.caltatix.karolgsininternet.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", index);
                            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_MANAGER_PREFIX", Audio613066_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.caltatix.karolgsininternet.extra.TITLE", title);
                            Intent loadIntent = Audio613066_PlaylistManager.createLoadIntent(this, "Audio613066_playlist.json");
                            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadId, intent, 0);
                            if (autoPlayIntent != null)
                            {
                                // A connected cache service gets the request directly. Otherwise a
                                // DOWNLOAD intent starts the service with the uri, the auto-play
                                // flag and the PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.startDownloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                // Returns at once when no PendingIntent could be created, after
                                // telling the user the audio service could not start.
                                return true;
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Plain download without auto-play, sent directly to a connected cache
                            // service or as a DOWNLOAD intent otherwise.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling needs a connected cache service. No intent is sent otherwise.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deleting a cached copy goes through the connected service, or a
                            // DELETE intent that starts it.
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. The service's start position and restart flag are reset
                    // first.
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setRestartRequested(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startPosition = 0;
                        audioService.setRestartRequested(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Restart from the beginning. For the playing track the service seeks to 0
                        // and the saved cache progress is reset. For any other track only the
                        // saved progress is reset, which needs the cache service.
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(index));
                        boolean updated = false;
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setRestartRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter stationListAdapter = recyclerView.getAdapter();
                            if (stationListAdapter != null) {
                                stationListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;
        // super.onCreate runs before any view lookup, since the base class sets the content view
        // through setContentView.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio613066_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // looks up as R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is required; the rest of the class dereferences it without a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getThemeId(this);
        // Restores the track-info dialog fields, the title and the refresh-menu flags. A saved
        // pending item means an info fetch was cut off, so showTrackInfo is set.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A row index to play once the service and playlist are ready, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading, no new load is started. Otherwise an expandable
        // playlist is loaded with a maximum age of 86,400,000 ms, that is 24 hours, or 0 while
        // track info is shown or pending. A non-expandable playlist is built from the arrays on
        // the spot and shown.
        if (!Audio613066_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio613066_track_types, R.array.Audio613066_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio613066/playlist_1056546_683406_613066";
                builder = builder.addTracks(this, R.array.Audio613066_track_files, R.array.Audio613066_track_titles, R.array.Audio613066_track_descriptions,
                        R.array.Audio613066_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                showPlaylist();
            }
        }
        else {
            // While a load is in flight, only a fresh start recomputes expandability. After
            // recreation the saved flags are kept, and the refresh animation resumes if the
            // manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio613066_track_types, R.array.Audio613066_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio613066_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Applies the toolbar theme colors now. onToolbarSwatchReady may apply a swatch color
        // later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in infoView, which is kept so onPrepareDialog can fill it each
        // time the dialog opens. Both OK and cancel clear showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog, and cancelling it cancels the running fetch and removes
        // the dialog.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) creates it anew.
                            removeDialog(3);
                        }
                    }});
                dialog = progressDialog;
                break;
            default:
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is promoted to an always-visible action with its icon. Refresh stays only when
        // needRefresh is set, and a refresh animation requested before the menu existed is started
        // now.
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference, so later callbacks find nothing
        // to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean disposition = false;
        switch (item.getItemId()) {
            // This item only shows the "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                disposition = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, so the list returns to it after the
                // expanded playlist is shown.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                disposition = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist. Without one, disposition stays
                // false and super gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    disposition = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    disposition = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    disposition = true;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // A prepared service supplies the now-playing text, skipped when it is the
                // no_track string, plus the uri for streams. Otherwise the playlist's current item
                // is described. The app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !(title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.get(this, appNameId));

                Intent sendAudioIntent = new Intent(Intent.ACTION_SEND);
                sendAudioIntent.setType("text/plain");
                sendAudioIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendAudioIntent);
                disposition = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items leave disposition false, so after the mode changes the item is
                // also offered to super.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService( serviceIntent );
                }
                disposition = true;
                break;
        }
        if (!disposition) {
            if (super.onOptionsItemSelected(item))
                disposition = true;
        }
        return disposition;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int index) {
        // Builds the long-press menu for a valid row. The group id names the action and the item
        // id is the row index, which onContextItemSelected relies on. Track info is added only
        // when the item exists, and the ringtone entry only on devices with phone service.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService())
                        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown. An unmatched repeat mode leaves repeat_mode_off checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int mode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = shuffleSubMenu.findItem(mode);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                }
                repeatMenuItem = repeatSubMenu.findItem(modeItem);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // List position and player state are saved on every pause, so showPlaylist can restore the
        // scroll later.
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 each section (artist, album, year, Shoutcast status, description) is shown
        // with its heading and divider only when its text is non-empty. An empty title shows
        // track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                View headerView = infoView.findViewById(R.id.artist_heading);
                View divider = infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = infoView.findViewById(R.id.album_heading);
                divider = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = infoView.findViewById(R.id.year_heading);
                divider = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = infoView.findViewById(R.id.shoutcast_heading);
                divider = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = infoView.findViewById(R.id.description_heading);
                divider = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Scrolling earlier would do nothing.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // For dialog 3 the fetch is chosen by item type. A live stream with a new uri
            // downloads Shoutcast metadata; one matching lastBadHtml goes straight to empty
            // metadata. Otherwise tags are read from an asset or a file. With no pending item, the
            // progress dialog is removed.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        InfoTaskCompleted callback = new InfoTaskCompleted() {
                            public final void onTaskCompleted(Object data) {
                                showTrackInfo(item, (ShoutcastMetadata)data);
                            }};
                        Downloader loader = new Downloader(callback);
                        infoTask = loader;
                        loader.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                InfoTaskCompleted callback = new InfoTaskCompleted() {
                    // The tag-reading callback removes the progress dialog through the handler and
                    // fills the dialog-2 fields. A tag title is used only when non-empty,
                    // otherwise the item's title. Null tags become empty strings, and the
                    // Shoutcast section is cleared.
                    public final void onTaskCompleted(Object data) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        infoTask = null;
                        TrackInfo trackInfo = (TrackInfo)data;
                        // A reference match with TrackInfo.empty() means no tags were read,
                        // and the item's own title is used. Missing tag fields become empty
                        // strings, which hide their sections in dialog 2.
                        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                            trackInfoTitle = (trackInfo.title != null && !trackInfo.title.isEmpty() ?
                                trackInfo.title :
                                item.title);
                            trackInfoAlbum = (trackInfo.album != null ? trackInfo.album : "");
                            trackInfoArtist = (trackInfo.artist != null ? trackInfo.artist : "");
                            trackInfoYear = (trackInfo.year != null ? trackInfo.year : "");
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        infoScrollY = 0;
                        pendingTrackItem = null;
                        showingTrackInfo = true;
                        showDialog(2);
                    }};
                if (item.isAsset()) {
                    AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                    infoTask = loader;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when it is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3"; without a
                        // folder, "a.mp3" is opened.
                        String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                        loader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }});
                        }
                    }
                    return;
                }
                FileTrackInfoTask loader = new FileTrackInfoTask(callback);
                infoTask = loader;
                loader.execute(new String[] {item.uri});
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }});
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the tone types passed by applyRingtoneWithPermission. The tone
        // is set for the stored index only when the first result is a grant. The pending state is
        // cleared after every result, including codes handled by super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status decides how to resume. EXPANDED runs
        // another expansion, and SAVED reloads the file with a maximum age of 24 hours. Other
        // statuses do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio613066_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The description's scroll offset is taken from the live view only while dialog 2 is
        // showing. Otherwise the last known value is not written.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player service unless a bind is live or pending, then registers the three
        // local receivers. Each receiver is created only when its field is null, so a repeated
        // onStart does not register a duplicate. The UI is refreshed last.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.caltatix.karolgsininternet.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltatix.karolgsininternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio613066.AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltatix.karolgsininternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio613066.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltatix.karolgsininternet.Audio613066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio613066.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on leaving, unless the manager is already saving or expanding, so
        // two writes do not race.
        if (playlistExpandable && !Audio613066_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();
        // A bind still waiting for its connection is undone too. Both flags are reset so that the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped. With seekBar null, any queued progress tick does nothing until
        // refreshPlaybackUi finds the views again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int value, int themeColor) {
        // A value of -1 means no swatch, and the bar keeps its background. The theme color is
        // still applied, where -1 again selects the toolbar theme's colors.
        if (value != -1) {
            swatchColor = value;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }
        applyColorTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Called by the base activity during onCreate, before this class's own onCreate body looks
        // up views.
        setContentView(R.layout.audio_main);
    }
}
