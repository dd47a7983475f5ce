/*
 * An Android activity lists the tracks of one playlist, drives playback through a bound
 * AudioService and shows track details in a dialog. onCreate either builds a fixed list from
 * resource arrays or asks Audio613075_PlaylistManager to load or expand an expandable one, and the
 * manager's answer comes back as a local broadcast that PlaylistManagerReceiver turns into the
 * shown list, merged with the service's selection. onStart binds the service and registers three
 * receivers, and onStop releases all of them, so service state reaches the screen only through
 * onServiceConnected, the receivers and refreshPlaybackUi. Shuffle and repeat modes live in shared
 * preferences and are copied into the list and the service whenever they change or a new list
 * arrives. Context-menu actions set a track as ringtone, notification or alarm after
 * write-settings and storage permission prompts, and the request waits in two fields until those
 * prompts finish.
 */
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
 * Displays list of tracks and information on playing tracks.
 */
public class Audio613075 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it once from
     * AppInfo.getThemeId, and the generic share text passes it to AppInfo.get to build the
     * fallback "listening to" message.
     */
    int appThemeId = -1;
    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady. It is applied as the
     * background of the music controls and is not read anywhere else in this class.
     */
    private int toolbarColor;
    /**
     * Assigned in onCreate. playTrack, refreshPlaybackUi, onClick and the receivers read its
     * adapter directly, so they expect onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaylistState reads the first fully visible row from it, and
     * refreshPlaylistView scrolls back to that row, so both methods do nothing useful until it
     * exists.
     */
    protected LinearLayoutManager layoutManager;
    /// Tipo de sonido y pista pendientes mientras se espera que se otorgue un permiso
    private int permissionRequestCode = -1;
    /**
     * Both fields hold -1 when no request is pending. Every path that finishes or abandons a
     * request resets them together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and kept for the life of the activity.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors, either by the passed color or by the toolbar theme's text
     * color. The initial value stays only when no color was passed and the theme has no toolbar
     * style.
     */
    private int primaryColor = -536870913;
    /**
     * The tint of the shuffle and repeat indicators while their mode is off. applyThemeColors
     * derives it from primaryColor, so the two are equal when the toolbar theme is missing and
     * both modes then look alike.
     */
    private int activeIconColor = -536870913;
    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance
     * and PlaylistManagerReceiver with a freshly loaded one, so code that needs the current list
     * reads this field again instead of keeping a reference.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected. Almost every use checks it for null first,
     * because it stays null until the first binding completes.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheServiceConnection. While it is null, the download and delete menu
     * actions send intents to AudioCacheService instead of calling it, and the cancel and restart
     * actions do nothing for the cache.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop clears it. playTrack
     * binds only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the cache connection the same way serviceBound tracks the audio one.
     */
    private boolean cacheServiceBound;
    /**
     * Set before each bindService call so onStart does not bind a second time; onStop clears it
     * together with serviceBound.
     */
    private boolean bindingInProgress = false;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists and when
     * needRefreshAction removed the item, and the progress methods change the action view only
     * when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation should run but no menu item existed yet. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Holds the last text passed to setTrackTitle. It is compared with the "no track" string and
     * saved across recreation.
     */
    private String statusText;
    /**
     * These four flags decide which entries onItemContextMenu adds, and onContextItemSelected
     * checks the matching flag again before acting on groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with its icon. When
     * false, the item is removed from the menu.
     */
    private boolean shareAsActionEnabled = true;
    /// Información de la canción mostrada en el diálogo
    String infoTitle;
    /**
     * The info fields are the dialog's content. showTrackInfo and the task callbacks fill them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState stores them, so an open
     * dialog can be rebuilt after recreation.
     */
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    /**
     * A null or empty description hides the description section, and the saved scroll offset is
     * then not applied, because the scroll restore runs only inside that section's branch.
     */
    String infoDescription;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled again on every showing. It is null
     * until that dialog has been created, which onSaveInstanceState checks before reading the
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view, in pixels. It is saved only while the
     * dialog shows and is applied after layout by the runnable posted in onPrepareDialog.
     */
    int trackInfoScrollY;
    /// Subtarea usada para obtener información acerca de la canción.
    InfoTask trackInfoTask;
    /**
     * The item whose details are being fetched or are about to be. A non-null value means a fetch
     * is pending, and onCreate treats a restored one like an open dialog when it chooses the
     * maximum age for loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with stream URIs in isNewBadHtml and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open. A shown or pending info dialog makes onCreate pass a maximum
     * age of 0 to loadPlaylist.
     */
    boolean trackInfoReady;
    /**
     * Cached title label. refreshPlaybackUi takes a null value as a sign that the title must be
     * rewritten from the service, which is why playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    /**
     * Found on first use by setCurrentTimeText. The blink timer and resetBlink do nothing while it
     * is still null.
     */
    private TextView currentTimeView;
    /**
     * Found on first use by setTotalTimeText and kept afterwards.
     */
    private TextView totalTimeView;
    /**
     * refreshPlaybackUi looks it up again on every call and onStop drops it. Its message queue
     * carries progressUpdater, so the loop stops posting once the field is null.
     */
    private SeekBar seekBar;
    /**
     * Play and pause occupy the same place on screen. updatePlayPauseButtons always makes one of
     * them visible and the other gone, based on whether the service plays this list.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the result of Playlist.isExpandable for this screen's arrays. When true, the list goes
     * through the playlist manager for load, expand and save.
     */
    private boolean playlistExpandable;
    /// Estado de los broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop. That is how onStart avoids registering a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers. Local broadcasts
     * stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects. It is not assigned anywhere in this class.
     */
    private AudioCacheApi cacheBinding;
    /**
     * Static, so every instance of this activity shares one helper. isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Display rotation read at the end of onCreate. It stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /// Se usa para hacer parpadear el temporizador de reproducción mientras está en pausa.
    private boolean blinkVisible = false;
    /**
     * Each tick applies the current visibility and then flips the flag, so the time label
     * alternates between shown and hidden. resetBlink stops the timer and leaves the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before the time label is first looked up, a tick neither changes visibility nor
            // flips the flag, so blinking starts in phase once the view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * activity, which is the main thread. showTrackInfo and onPrepareDialog post through it so
     * their view work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * This runs on the main thread through the seek bar's message queue. It re-posts itself every
     * 1000 ms only while the service is playing, so a pause or stop ends the loop until
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            /// Sigue actualizando la barra de progreso
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // isPlaying is checked after the update, so the position is drawn one last
                    // time when playback pauses or stops, and then no further post is made.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Track-info steps the $17/$18 callbacks take: drop the finished task, scroll to the top,
    // drop the pending item.
    void clearTrackInfoTask() { trackInfoTask = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void clearPendingTrackItem() { trackInfoItem = null; }

    /// Mostrar la información sobre la canción mediante un diálogo.
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The task and item are cleared first, so the progress dialog's cancel listener finds no
        // task to cancel once results have arrived.
        trackInfoTask = null;
        trackInfoItem = null;
        // The handler is created with the activity, so this check only fails during construction.
        // Posting moves the dialog work to the main thread, which showDialog and removeDialog
        // need, whatever thread the caller runs on.
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog (3) is removed rather than only dismissed, so the next
                // showDialog rebuilds it. The info dialog (2) then reads the fields set below in
                // onPrepareDialog.
                removeDialog(3);
                // Stays empty unless metadata is present. An empty comment hides the stream
                // section in onPrepareDialog.
                String readableMetadata = "";
                // The metadata is compared by reference, so only the very instance returned by
                // empty() is skipped.
                if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // Example: item title "Radio" and song "Song" give "Radio", a blank line,
                        // then "Song", because two line separators are appended.
                        infoTitle = item.title + separator + separator + metadata.getSongTitle();
                    } else {
                        infoTitle = item.title;
                    }
                    StringBuilder shoutcastInfo = new StringBuilder();
                    // This builds five lines: online or offline, current and unique listeners,
                    // peak, maximum, and bitrate, joined by the platform line separator.
                    shoutcastInfo.append(getString(metadata.streamStatus != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(separator).append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                            .append(separator).append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator).append(getString(
                            R.string.metadata_bitrate, metadata.bitrate));
                    readableMetadata = shoutcastInfo.toString();
                } else {
                    infoTitle = item.title;
                }
                infoComment = readableMetadata;
                // Artist, album and genre are cleared so the dialog hides those rows; only the
                // title, stream data and description are shown for this path. The scroll offset is
                // reset so the new content starts at the top.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                // A null description hides that section and skips restoring the scroll position.
                infoDescription = item.description;
                trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills the views only while this
                // flag is true. With it false, the dialog would keep showing its previous content.
                trackInfoReady = true;
                // On first use showDialog calls onCreateDialog to build the dialog, and
                // onPrepareDialog runs on every showing, including this one.
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /// Texto "Escuchando ..." para compartir una pista
    private String describeTrack(final AudioItem item) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", while
        // an album "B" alone gives "Song (B)". When isStream is true, the URI follows after
        // a space. With no title the URI alone is used, and with neither, listening_to gets an
        // empty argument. The result is always passed through listening_to.
        String trackDescription = "";
        if (item != null) {
            // wrap starts as the non-empty title and grows by concatenation. Because it is never
            // empty at this point, the space before a stream URI further down is always added.
            String wrap = item.title;
            if (wrap != null && wrap.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    wrap += " (";
                    if (hasArtist) {
                        wrap += artist;
                        if (hasAlbum) {
                            wrap += ", " + album;
                        }
                        if (hasYear) {
                            wrap += ", " + year;
                        }
                    } else if (hasAlbum) {
                        wrap += album;
                        if (hasYear) {
                            wrap += ", " + year;
                        }
                    } else if (hasYear) {
                        wrap += year;
                    }
                    wrap += ")";
                }
                if (item.isStream()) {
                    if (wrap.length() > 0) {
                        wrap += " ";
                    }
                    wrap += item.uri;
                }
                trackDescription = wrap;
            } else {
                String uri = item.uri;
                // An empty or null URI leaves the description empty, so the result is listening_to
                // with an empty argument.
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /// Establecer la canción específica como sonido del dispositivo
    private void setTrackAsSound(int soundType, int trackIndex) {
        // The type and index are stored before any permission prompt, so the rationale dialog and
        // onRequestPermissionsResult can finish the request later. The type also serves as the
        // permission request code: 1 ringtone, 2 notification, 3 alarm.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        // Only the storage permission is checked here. The callers in onContextItemSelected and
        // onActivityResult have already dealt with the write-settings permission before calling.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier refusal, so the explanation dialog
            // appears before the system prompt is shown again. Otherwise the system prompt appears
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read when the button is
                                        // pressed, so it must still hold the type stored at the
                                        // start of this method.
                                        ActivityCompat.requestPermissions(Audio613075.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Any button other than the positive one counts as a refusal
                                    // and drops the pending request.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The sound type doubles as the request code, so onRequestPermissionsResult can
                // tell the three kinds of sound apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // The request finishes later in onRequestPermissionsResult, and the pending type and
            // index are kept until then.
            return;
        }
        // Reached only with the storage permission granted. Any other type does nothing, but the
        // pending request is still cleared below.
        switch (soundType) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here ends the request, so a later return from the write settings screen finds
        // -1 and does not resume it a second time.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /// Cargar Playlist
    private void loadPlaylist(long maxAge) {
        // The LOAD action and file name match expandPlaylist and savePlaylist. The answer comes
        // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
        // expandPlaylist.
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.LOAD",
                null, this, Audio613075_PlaylistManager.class);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME",
                "Audio613075_playlist.json");
        // The age is in milliseconds. onCreate passes one day or 0, and onRestart passes one day,
        // so 0 is sent only while track info is shown or pending.
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /// Ventana emergente de sí o no
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener receives every button click, so callers switch on which and treat anything
        // other than BUTTON_POSITIVE as a refusal. Cancelling goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /// Determinar si se muestra el botón Play o el botón Pause
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this very list. While the service plays
        // another list, this screen offers Play.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // The buttons are found lazily so this also works when called before onCreate has cached
        // them. A missing view leaves that button unchanged.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /// lastBadHtml guarda una versión del HTML que falló al parsear.
    /// Verdadero si la cadena es distinta de la última que falló.
    private boolean isNewBadHtml(String html) {
        // A null string returns false, and onPrepareDialog treats that like a stream whose page
        // already failed, showing empty metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    /// Pide al usuario el permiso para modificar los ajustes del sistema (código de resultado 50)
    private void requestWriteSettingsPermission(int type, int index) {
        // The pair is stored now because the answer arrives only after the settings screen closes,
        // in onActivityResult with request code 50.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only reached when canWriteSettings returned false, which happens
                                // only on API 23 and later, the level at which this settings
                                // action exists.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write settings screen for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.caltatix.karolgsininternet"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing another. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is made once with empty text and a short duration, and every later
                // message reuses both the toast and that duration.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /// Tiempo total
    private void setTotalTimeText(String text) {
        // Found on first use and cached. A layout without this view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /// Actualizar apariencia de acuerdo a las opciones del tema
    private void applyThemeColors(int color) {
        // -1 means no color was supplied, so the text color of the toolbar theme is used. If the
        // theme has no toolbar style, primaryColor keeps its previous value.
        if (color == -1) {
            // A resource ID of 0 means the current theme does not set the toolbar_theme attribute.
            int tbID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbID != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, tbID));
            }
        } else {
            primaryColor = color;
        }
        // activeIconColor is derived from primaryColor, so primaryColor must be settled before
        // this point. The shuffle and repeat indicators start with activeIconColor, and
        // updateShuffleIcon and updateRepeatIcon switch them to primaryColor when the mode is on.
        activeIconColor = primaryColor;
        // The toolbar style is resolved again, so the secondary text color comes from the toolbar
        // theme even when a color was passed in.
        int tbID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbID != 0) {
            // getSecondaryTextColor gets primaryColor as its second argument. Without a toolbar
            // theme the line is skipped, activeIconColor stays equal to primaryColor, and the
            // indicators look the same whether their mode is on or off.
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, tbID), primaryColor);
        }
        // Play, pause, previous and next are always tinted with primaryColor, whatever the
        // playback state. Only the shuffle and repeat indicators use activeIconColor.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /// Inicia el servicio que establece la canción como tono del tipo indicado
    private void startSetRingtone(int index, int type) {
        // Checks run in this order: mounted storage, a playlist, a valid index, a non-live item,
        // and telephony for ringtones. Each failure shows a long toast and returns without
        // starting the service.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An out-of-range index leaves item null, so it ends in the selected-item error toast
        // rather than in an exception from getItem.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are refused for all three sound types, and the toast names the type through
        // getRingtoneTypeName.
        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        /// Si el dispositivo no recibe llamadas, no se puede establecer el tono de llamada.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The outcome comes back through the RINGTONE_SET or ERROR broadcasts that
        // SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item is put into the intent as a parcelable extra. The same folder is what
        // onPrepareDialog prefixes to asset names.
        intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /// Tiempo actual
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /// Reproducir pista específica
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The selection moves before the adapter lookup, so the row is marked even when
            // playback cannot start below.
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is read without a null check, so this method expects onCreate to have
        // assigned it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is checked through the adapter, which refreshPlaylistView keeps on the current
        // playlist. A row index outside the adapter gives null and ends the method.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        // Without an adapter item or a service, nothing is started and no message is shown.
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // The service gets this list and a zero retry count before the play intent, which carries
        // the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setRestartRequested(false);
        // This intent is also passed to bindService below when the service is not yet bound, so
        // the bind carries the play action and track index.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Nulling the cached title view makes refreshPlaybackUi treat the title as unset, so it
        // replaces it with the service's now-playing text for the track just started. The view is
        // looked up again on the next setTrackTitle.
        trackTitleView = null;
        // When the service is not bound yet, onServiceConnected refreshes the controls once the
        // binding completes.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /// Conexión con el servicio de reproducción
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The reference may be null, and every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            /// Parpadeo del temporizador si está en pausa
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // When the service already holds a non-empty copy of this list, the screen adopts the
            // service's instance so its selection and state show here. A different non-empty list
            // is left alone in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestartRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    /// El servicio no tenía lista de reproducción; se le da la actual.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestartRequested(false);
                }
                // A track named by the launching intent takes precedence over playing the first
                // track. Each request is consumed once, either here or in refreshPlaylistView.
                if (autoPlayTrackIndex >= 0) {
                    // This branch runs only with both the list and the service present, so
                    // playTrack can reach the service and start playback here.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            /// Asegurarnos de que la interfaz de usuario está actualizada
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /// Pista a reproducir en cuanto la lista de reproducción y el servicio estén listos.
    private int autoPlayTrackIndex = -1;
    /**
     * Cleared in onCreate and after each use. While true, track 0 is played as soon as the list
     * and the service are both ready.
     */
    private boolean playFirstTrackPending;
    /**
     * Connection for AudioCacheService. Once it connects, the download, cancel, restart and delete
     * menu actions call the service directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service instance comes from the reference held by ServiceBinder, the same way as
            // for AudioService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            // The shared file audio_cache.dat is selected before this screen's own cache file is
            // merged.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio613075_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /// Obtenemos el nombre del tipo de sonido
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        // Only the three RingtoneManager types are named. The callers shown pass nothing else, and
        // any other value throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setTrackTitle(String text) {
        // statusText changes even when the view is missing, so the later "no track" checks and the
        // saved state see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /// Expandir la lista de reproducción desde los recursos mediante PlaylistManager
    private void expandPlaylist() {
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio613075_PlaylistManager.class);
        // An expander without tracks, carrying the current modes, is handed to the manager through
        // setCurrentPlaylist before the service starts. The tracks come from the resource arrays
        // named in the extras. The path and file name are the same as in onCreate, loadPlaylist
        // and savePlaylist.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio613075/playlist_1056546_683406_613075";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio613075_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio613075_track_files);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio613075_track_titles);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio613075_track_descriptions);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio613075_track_types);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME",
                "Audio613075_playlist.json");
        // The manager is asked to save after expanding, and the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING broadcast.
        startRefreshProgress();
    }

    /// Actualizar la lista de reproducción en pantalla cada vez que cambie.
    private void refreshPlaylistView() {
        // Returns before anything else when the list view is missing, so a pending auto-play
        // request stays pending for a later call.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click and context-menu listener.
        // Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio613075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        /// Desplazarse hasta la posición donde quedó la última vez
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The scroll index lives in getPreferences, the activity's own file, while the modes live
        // in getPrefs. savePlaylistState writes it.
        if (prefs != null) {
            // The default of 0, the first row, applies when nothing has been saved yet.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Without the service, the auto-play request stays pending, and onServiceConnected
        // consumes it once the binding completes.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            // A requested track starts only when the service is stopped, or paused on another
            // list, so playback already running is not interrupted. The request is dropped either
            // way.
            boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            /// Si el servicio está detenido, o en pausa con otra lista, reproduce la pista pedida.
            if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            playFirstTrackPending = false;
        } else if (playFirstTrackPending) {
            boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                playTrack(0);
            }
            playFirstTrackPending = false;
        }
    }

    /// Icono del modo aleatorio
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and the default case put back the plain shuffle drawable. SHUFFLE keeps the
        // current drawable and changes only its tint to primaryColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /// Cambia el modo aleatorio y lo guarda en las preferencias
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The local list's mode and order change first, so the isShuffledLike check below
            // compares the service's list against the already shuffled one.
            playlist.shuffleMode = mode;
            // Shuffling reorders the local list. The service's copy is shuffled separately only
            // when isShuffledLike does not report it as this list, so one list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            // Without a bound service, or with no list in it, only the local list, the icon and
            // the preference change.
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isShuffledLike(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes to disk before
        // returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /// Icono del modo de repetición
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable, while OFF, ALL_TRACKS and the default use
        // the plain repeat drawable. Only OFF and the default use the inactive tint.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter from the theme's colorPrimary is replaced by the SRC_IN filter
                    // set after the switch, so the tint shown for ALL_TRACKS ends up as
                    // primaryColor.
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /// Cambia el modo de repetición y lo guarda en las preferencias
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Both the service and the local list get the new mode, and it is stored under
        // REPEAT_MODE, the key getRepeatMode reads.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /// Obtenemos el modo de repetición
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Preferences take precedence, with OFF as the default when nothing is stored. The stored
        // text must be a RepeatMode name, since valueOf rejects anything else. The fallback to the
        // list or the service applies only when no preferences object is returned.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // This works the same way as getRepeatMode, with SEQUENTIAL as the default. The stored
        // text must be a ShuffleMode name.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                /// Sin lista de reproducción se usan las opciones del servicio
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // This is a fixed, named file, distinct from getPreferences, which holds the scroll index
        // and the track state.
        return getSharedPreferences("com.caltatix.karolgsininternet.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Writes the scroll row, and when a list exists its playback state and current index, to the
     * activity's own preferences. onPause and the refresh action call it.
     */
    private void savePlaylistState() {
        // Returns without saving when onCreate has not created the layout manager yet.
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, returned when no row is fully visible, is stored as 0, so
        // refreshPlaylistView scrolls to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
            ed.putInt("listIndex", index);
            // The state name and current index are written only when a list exists. The scroll
            // index is written either way.
            if (playlist != null) {
                ed.putString("playerState", playlist.playbackState.name());
                ed.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            ed.commit();
        }
    }

    /// Verdadero si el servicio de sonido local está reproduciendo la lista en pantalla
    private boolean isPlayingThisPlaylist() {
        // Returns false whenever the service or the local list is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /// Verdadero si la app puede modificar los ajustes del sistema
    private boolean canWriteSettings() {
        // Before API 23 (M), the write settings permission is granted at install time, so there is
        // nothing to check at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /// Verdadero si el dispositivo actual puede hacer y recibir llamadas telefónicas
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a device reporting
        // PHONE_TYPE_NONE is treated as unable to take calls.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /// Inicia la animación de actualización
    private void startRefreshProgress() {
        // With the refresh item present, the animation starts now and the pending flag is cleared.
        // Without it, the flag stays set so onCreateOptionsMenu starts the animation once the item
        // exists.
        boolean progress = true;
        if (refreshMenuItem != null) {
            // Replacing the item's action view with the refresh_progress layout shows the
            // animation in place of the icon. stopRefreshProgress sets it back to null, which
            // brings the icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progress = false;
        }
        progressAnimating = progress;
    }

    /// Detenga la animación de actualización
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressAnimating = false;
    }

    /// Actualizamos la interfaz según el estado de la reproducción
    private void refreshPlaybackUi() {
        // Looked up again on each call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing else on the screen is updated either,
        // including the title and buttons.
        if (seekBar == null) {
            return;
        }
        // With no service, or with another list playing, every control returns to its idle state.
        // The method then returns before reading the service.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
        } else {
            /// Nada está siendo reproducido
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // The rows are redrawn so their look matches the idle controls.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // When the service is not yet prepared, only the progress is reset to 0. The maximum, the
        // times and the title keep their previous values.
        if (audioService.isPrepared()) {
            // The seek bar range is the track duration, in the same units as getCurrentPosition.
            seekBar.setMax(audioService.getDuration());
            // The title is overwritten only when the view is not cached yet, nothing has been
            // shown, or it still reads "no track". Any other text, such as an error message set by
            // a broadcast, is kept.
            if ((trackTitleView == null) ||
                    (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            /// Tiempo total
            pos = audioService.getDuration();
            if (pos != -1) {
                setTotalTimeText(TimeFormatter.format(pos));
            } else {
                setTotalTimeText("0:00");
            }
            /// Empezar a animar la barra de progreso
            if (audioService.isPlaying()) {
                // This starts the one-second progress loop. While paused, the position is set once
                // and not animated.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is set again on every refresh. User drags seek the service only while it
        // plays this list, and the label follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from progressUpdater and the receivers arrive with fromUser
                // false, so they never send a seek back to the service.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // audioService is known to be non-null here, because the idle branch returned before.
        // Pause shows only while the service plays this list.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands this list to the manager and asks it to write the list file. onStop and the
     * PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.action.SAVE",
                null, this, Audio613075_PlaylistManager.class);
        intent.putExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.FILENAME",
                "Audio613075_playlist.json");
        // The list is handed over through setCurrentPlaylist before the service starts, so the save
        // writes this instance.
        Audio613075_PlaylistManager.setCurrentPlaylist(playlist);
        // Completion is reported by a PLAYLIST_SAVED broadcast, which the receiver accepts without
        // acting on it.
        startService(intent);
    }

    /// Detiene el parpadeo y deja visible el tiempo actual
    private void resetBlink() {
        // With no time label found yet, the blinker is not stopped either.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps from PlaylistAdapter arrive here and follow the same path as context groups 14 and
     * 15.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // Entries are added with the track index as their ID and the action as their group, and
        // onContextItemSelected decodes both. The track info entry needs a real item, while the
        // sound and share entries are offered even when the item is null.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the info entry. Groups 1 to 4 are ringtone, notification, alarm and
            // share, matching the cases of onContextItemSelected.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is left out on devices without telephony, matching the check in
        // startSetRingtone.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio613075_activity_title);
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
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettingsPermission. The settings screen
            // returns no grant result, so the permission is checked again here. If it was granted,
            // the stored request resumes through setTrackAsSound, which may then ask for the
            // storage permission as well.
            case 50:
                if (canWriteSettings()) {
                    // Both fields must still be set. A request that was already cleared by a
                    // dialog or a refusal is not resumed.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class is called for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play gives the service this screen's list first, so pressing it moves the service to
            // this list even while it was playing another.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist, the play request asks for track 0.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop are sent without checking which list the service plays, so they act
            // on whatever is playing.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays another list, previous and next only move this list's
            // selection and redraw it; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances from off to one track, then to all tracks, then back to off.
            Playlist.RepeatMode mode = getRepeatMode();
            // A mode outside these three leaves the setting and the icon as they are.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID carries the track index and the group ID carries the action, as built
        // in onItemContextMenu. Groups 1 to 3 use the same numbers as the sound types of
        // setTrackAsSound.
        int index = item.getItemId();
        // -1 is not a track index, so such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 6:
                /// Información de la pista
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Set before showDialog(3), because onPrepareDialog for the progress
                        // dialog reads it to choose which fetch to start.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // When system settings cannot be written, the request waits for the settings
                    // screen and resumes in onActivityResult with the same type and index.
                    if (canWriteSettings()) {
                        setTrackAsSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                /// Compartir la pista
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlaying = describeTrack(shareItem);
                            // describeTrack always wraps its text in listening_to, so the fallback
                            // applies only when that formatted string is itself empty.
                            String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.get(this, appThemeId))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The share chooser is started only when an item was found. Each failure has
                    // already shown its own toast.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                /// Descargar y reproducir automáticamente al terminar
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(index);
                    // Only remote items that are not live streams can be downloaded. Anything else
                    // still reports the menu action as handled, without doing anything.
                    if (streamItem == null || !streamItem.isCacheable() || streamItem.type.isLiveStream()) {
                        break;
                    }
                    int notificationID = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String playlistTitle = streamItem.title;
                    // The intent carries the track index, player type 0, the list ID when a list
                    // exists, the manager prefix, the item title when present, and below a token
                    // that starts the manager's load intent for the saved list file.
                    Intent autoplayIntent = new Intent("com.caltatix.karolgsininternet.audio.action.PLAY",
                            null, this, AudioService.class);
                    autoplayIntent.putExtra("com.caltatix.karolgsininternet.extra.TRACK_INDEX", index);
                    autoplayIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        autoplayIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio613075_PlaylistManager.getPrefix());
                    if (playlistTitle != null && !playlistTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.caltatix.karolgsininternet.extra.TITLE", playlistTitle);
                    }
                    Intent loadPlaylistIntent = Audio613075_PlaylistManager.createLoadIntent(
                            this, "Audio613075_playlist.json");
                    // Each PendingIntent gets its own request code from IdGenerator. Two
                    // PendingIntents whose intents differ only in extras would otherwise resolve
                    // to one existing token that keeps its first extras.
                    PendingIntent loadPlaylist = PendingIntent.getService(this,
                            IdGenerator.next(), loadPlaylistIntent, 0);
                    autoplayIntent.putExtra("com.caltatix.karolgsininternet.extra.PLAYLIST_LOAD_INTENT",
                            loadPlaylist);

                    // The notification ID doubles as the request code, keeping this autoplay token
                    // distinct from the load token built just above.
                    final PendingIntent autoplayListener = PendingIntent.getService(this,
                            notificationID, autoplayIntent, 0);
                    // With the cache service bound, the download starts directly. Otherwise the
                    // same request travels as a DOWNLOAD intent, carrying the URI, the autoplay
                    // flag and the autoplay token as extras.
                    if (autoplayListener != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(
                                    streamItem.uri, false, true, autoplayListener);
                        } else {
                            Intent stream = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            stream.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", streamItem.uri);
                            stream.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", true);
                            stream.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY_INTENT",
                                    autoplayListener);
                            startService(stream);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        // A null token shows the error and returns at once, skipping the analytics
                        // calls below.
                        return true;
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 12:
                /// Descargar a la caché
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    String streamUrl = audioItem.uri;
                    // Both the direct call and the DOWNLOAD intent carry only the URI. The intent
                    // marks AUTOPLAY false, unlike the download-and-play group 11.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(streamUrl);
                    } else {
                        Intent cache = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cache.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", streamUrl);
                        cache.putExtra("com.caltatix.karolgsininternet.extra.AUTOPLAY", false);
                        startService(cache);
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent to send instead.
            case 13:
                /// Cancelar la descarga
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track, as a row tap does, and make the same
            // analytics calls.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // list. A context menu opened on any other row does nothing.
            case 16:
                /// Pausa
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setRestartRequested(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                /// Detener
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setRestartRequested(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                /// Volver al inicio de la pista
                if (audioService != null && playlist != null) {
                    // The track is rewound in the service only when this list and this index are
                    // current there. For any other track, only the stored cache position is set
                    // back to 0. Without a cache service in that second case, nothing changes and
                    // the list is not redrawn.
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestartRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // The URI comes from playlist.getUri, so the stored progress is keyed
                            // by the track URI like the other cache calls.
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                /// Borrar de la caché
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cache = new Intent("com.caltatix.karolgsininternet.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.caltatix.karolgsininternet.extra.FROM_URI", audioItem.uri);
                            startService(cache);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, which also decides the return value.
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its action found no
        // playlist or no item.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else, so it exists by the time onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio613075_activity_title);
        /// Inflar los controles de música
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is replaced by the music_controls layout here. Every button lookup below
            // depends on this inflation having happened first.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Fixed size lets the list skip re-measuring itself when rows change, because changes to
        // its items do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; a value already set is kept.
        if (appThemeId == -1) {
            appThemeId = AppInfo.getThemeId(this);
        }
        boolean restoredTrackInfo;
        // restoredTrackInfo is true when the info dialog was open, or a track info fetch was still
        // pending, at the time of saving.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoReady = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            // The genre is stored under the TrackInfoYear key, and onSaveInstanceState writes it
            // under the same key.
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text shows at once, before any service is bound. It also sets
                // statusText again, to the same value.
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A requested index is played once the list and the
            // service are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in this method asks for track 0, so only an AutoPlayTrack extra can start
        // playback without a tap.
        playFirstTrackPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file. A fixed list
        // is built directly from the resource arrays and shown at once.
        if (Audio613075_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio613075_track_types, R.array.Audio613075_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to one day old is accepted: 1000 × 60 × 60 × 24 = 86,400,000 ms,
                // well within int range. While track info is shown or being fetched, 0 is passed
                // instead.
                long maxAge = !trackInfoReady && !restoredTrackInfo
                        ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio613075/playlist_1056546_683406_613075";
                // addTracks returns the builder used from here on. Its modes come from preferences
                // before build, so the stored choices apply to the fixed list.
                Playlist.PlaylistExpander filledBuilder = builder.addTracks(this,
                        R.array.Audio613075_track_files,
                        R.array.Audio613075_track_titles,
                        R.array.Audio613075_track_descriptions,
                        R.array.Audio613075_track_types);
                filledBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                // The list is shown now, but auto-play waits for the service, because
                // refreshPlaylistView returns before that step while audioService is null.
                refreshPlaylistView();
            }
        } else {
            /// PlaylistManager está cargando
            if (savedInstanceState == null) {
                // While the manager is busy, the flags restored from saved state are kept, and
                // only a fresh start computes them. The refresh animation resumes if the manager
                // is expanding.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio613075_track_types, R.array.Audio613075_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio613075_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in the contentAdLayout container, and onDelayedAdLoad repeats this
        // later.
        AdLoader.loadAd(this, layout);

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A null display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Runs last, so the controls inflated above already exist and take the theme colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        // Each id is built once and then reused by showDialog until removeDialog discards it,
        // which showTrackInfo and the progress dialog's cancel listener do for dialog 3.
        switch (id) {
            case 2: // Información de la pista
                // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
                // shown.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing or cancelling the dialog clears the flag, so a later
                                // save records the dialog as closed.
                                trackInfoReady = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        }).create();
                return dialog;
            case 3: // Obteniendo información de la pista
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling drops the running fetch and removes the dialog. With no task
                        // running, the dialog is only cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated each time this runs, so refreshMenuItem is reassigned or cleared
        // below to match the new menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set. A pending animation starts
        // now that the item exists.
        if (needRefreshAction) {
            // If the menu has no refresh item, findItem gives null and startRefreshProgress leaves
            // the animation pending instead of starting it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled with interruption allowed, and the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The binding itself is released in onStop. Here only the reference is dropped.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                /// Siempre expandir la lista de reproducción
                savePlaylistState();
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                /// Compartir la pista que se escucha o la que se escucharía al pulsar Play.
                String nowPlaying = "";
                // The share text prefers the service's current track, then the selected track of
                // this list, then a generic message with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    // For a stream, the URI follows the title after a space, as in describeTrack.
                    if (trackItem != null && trackItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the selected track of this list is described
                    // instead. An index of -1 means nothing is selected and skips this step.
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    /// Mensaje genérico
                    nowPlaying = getString(R.string.listening_to, AppInfo.get(this, appThemeId));
                }
                Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intentShare);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, the repeat choices change nothing and go to the base class.
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message and never moves the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to whatever the service plays, without the list check used by
                    // previous and next.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView view2;
        // Runs on every showDialog call, after onCreateDialog on the first one. Dialog 2 is filled
        // from the info fields, and dialog 3 starts the fetch that fits the chosen item.
        switch (id) {
            case 2:
                // Each section with text is shown together with its heading and divider. An empty
                // or null value hides all three.
                if (trackInfoReady) {
                    if (trackInfoView != null) {
                        view2 = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view2 != null) {
                            // A null or empty title falls back to the track_has_no_title string,
                            // so the title row is always shown.
                            String text = infoTitle != null &&
                                    infoTitle.length() > 0 ? infoTitle
                                    : getString(R.string.track_has_no_title);
                            view2.setText(text);
                        }
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View sep = trackInfoView.findViewById(R.id.artist_line);
                        view2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            // Show the artist
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setText(infoArtist);
                                view2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the artist
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.album_heading);
                        sep = trackInfoView.findViewById(R.id.album_line);
                        view2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            // Show the Album
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setText(infoAlbum);
                                view2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the Album
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.year_heading);
                        sep = trackInfoView.findViewById(R.id.year_line);
                        view2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        // The genre uses the year views, matching the TrackInfoYear key under
                        // which it is saved.
                        if (infoGenre != null && infoGenre.length() > 0) {
                            // Show the genre
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setText(infoGenre);
                                view2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the genre
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        sep = trackInfoView.findViewById(R.id.shoutcast_line);
                        view2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoComment != null && infoComment.length() > 0) {
                            // Show the comment
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setText(infoComment);
                                view2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the comment
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.description_heading);
                        sep = trackInfoView.findViewById(R.id.description_line);
                        view2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            // Display the description
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.VISIBLE);
                            }
                            if (view2 != null) {
                                view2.setText(infoDescription);
                                view2.setVisibility(View.VISIBLE);
                                // Scroll to the last known position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.
                                        findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the restored offset is applied after the view has
                                    // been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // trackInfoScrollY is read when the runnable runs, not
                                            // when it was posted, so the latest saved offset is
                                            // used.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            // If there is currently no description, hide the description and line.
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (sep != null) {
                                sep.setVisibility(View.GONE);
                            }
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    AudioItem audioItem = trackInfoItem;
                    // For a live stream, the stream URI is downloaded unless it equals the last
                    // one that failed. In that case the dialog opens with empty metadata.
                    if (audioItem.type.isLiveStream()) { // Shoutcast
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            // Audio613075$16 receives this activity and the item. The download
                            // task is kept in trackInfoTask so that cancelling the progress dialog
                            // can stop it.
                            Audio613075$16 listener = new Audio613075$16(this, audioItem);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            // The downloader is an AsyncTask given the stream URI as its only
                            // argument.
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    } else { // Archivos locales y de Internet
                        trackInfoItem = audioItem;
                        // One listener serves both the asset task and the file task for this item.
                        Audio613075$17 listener = new Audio613075$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            boolean isError = false;
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = audioItem.uri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + assetName : assetName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                isError = true;
                            }
                            // If the asset cannot be opened as a file descriptor, the task and
                            // item are cleared and the outcome is posted through the handler.
                            if (isError) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio613075$18(this, audioItem));
                                }
                            }
                        } else {
                            FileTrackInfoTask infoTask = new FileTrackInfoTask(listener);
                            trackInfoTask = infoTask;
                            // Items that are not assets pass their URI to FileTrackInfoTask as a
                            // string.
                            infoTask.execute(new String[]{ audioItem.uri });
                        }
                    }
                } else {
                    // Without an item, nothing is fetched, and the follow-up runs on the main
                    // thread through the handler.
                    if (handler != null) {
                        handler.post(new Audio613075$19(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the options menu, so the checked entries follow the stored
        // preferences even after changes made with the indicator buttons.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode pMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (pMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode pMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // OFF, and any mode not listed, checks the off item.
                switch (pMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setTrackAsSound. An empty result
        // array or a refusal starts nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the index stored by setTrackAsSound, because
                    // nothing clears it while the system prompt is open.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A fixed list is not reloaded on restart, since it comes from the resource arrays read in
        // onCreate. onRestart runs before onStart when the activity returns from the stopped
        // state.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status;
            status = Audio613075_PlaylistManager.readStatus(this);
            // Only an expanded or saved status triggers work. A saved list is accepted up to one
            // day old, 86,400,000 ms computed as a long.
            if (status == PlaylistStatus.EXPANDED) {
                // An EXPANDED status rebuilds the list from the resource arrays instead of loading
                // the file, and starts the refresh animation.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                /// Usa la lista guardada si tiene hasta un día.
                loadPlaylist(1000 * 60 * 60 * 24L);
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything written here is read back in onCreate, where it decides whether the info
        // dialog content and the refresh state are restored.
        super.onSaveInstanceState(savedInstanceState);
        AudioItem item = trackInfoItem;
        // The key is written only for a pending item, so onCreate reads null otherwise.
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        // The key is spelled LastBad7Html here and in onCreate, so both must change together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is read only while the dialog is showing. Otherwise the key is absent
        // and onCreate restores 0.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoGenre);
        savedInstanceState.putString("TrackInfoShoutcast", infoComment);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        // Saved under StartProgressWhenActionReady and read back into progressAnimating.
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate puts this text back into the title label when it is not null.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed preference applies after returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);
        /// Conexión con el servicio de reproducción (ver onServiceConnected)
        if (serviceBound == false && bindingInProgress == false) {
            // Binds only when neither bound nor already binding. playTrack also sets
            // bindingInProgress before its own bind.
            bindingInProgress = true;
            Intent intent = new Intent("com.caltatix.karolgsininternet.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The binding completes
            // later in onServiceConnected, and bindingInProgress stays set until onStop.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.caltatix.karolgsininternet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.caltatix.karolgsininternet.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.caltatix.karolgsininternet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the idle or current state before the binding completes; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        /// Guardar la lista de reproducción expandida
        if (playlistExpandable) {
            // The save is skipped while the manager reports saving or expanding.
            if (Audio613075_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink timer stops while the screen is hidden, and only a later Paused state or a
        // connection to a paused service starts it again.
        resetBlink();
        // A binding still waiting for its connection is released too.
        if (serviceBound == true || bindingInProgress == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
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
        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // This also clears progressAnimating, so the next menu build does not resume an animation.
        // onCreate starts it again only while the manager is expanding.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // -1 means no swatch color, so the controls keep their background. The text color still
        // applies, and applyThemeColors treats -1 as a request for the theme color.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout set here must contain the stub, the list and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /// Receptor de broadcast para eventos del servicio de tonos
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caltatix.karolgsininternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.caltatix.karolgsininternet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /// Receptor de broadcast para eventos de PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on this list must be decided before the playlist field
                // is replaced below, because isSamePlaylist compares against the list shown until
                // now. A service with no list at all counts as playing this one.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        isPlayingThisPlaylist = true;
                    }
                    else {
                        isPlayingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                /// Conservamos los modos de repetición y aleatorio de las preferencias.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio613075_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen unchanged, the playback controls
                // included.
                if (loadedPlaylist != null) {
                    // The modes were read from preferences before this replacement, so the stored
                    // choices win over whatever the loaded list carries.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    /// Active playlist shares selected track to minimize user confusion.
                    check_track:do {
                        // This do/while(false) block runs once, and each labelled break is an
                        // early exit to the refresh that follows. When the service list is the
                        // same list but not equal, the selection is copied from the service. It
                        // uses the service's current index first. If that index does not point at
                        // the service's current item, the item is searched in the new list, first
                        // as an item and then by URI. An index of -1 or out of range leaves the
                        // selection untouched.
                        if (audioService == null) {
                            break check_track;
                        }
                        if (playlist == null) {
                            break check_track;
                        }
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            // A service list that matches needs no selection copy, while one that
                            // is only the same list takes its selection from the service.
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSamePlaylist(playlist)) {
                                    break check_track;
                                }
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                        audioService.getCurrentItem())) {
                                    AudioItem item = audioService.getCurrentItem();
                                    if (item != null) {
                                        index = playlist.indexOf(item);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(item.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            // The playback state is copied from the service whenever it holds a
                            // list, even when the selection was left as it was.
                            playlist.playbackState = audioService.getState();
                        }
                        // Reached when the service has no list or holds the same one, so the
                        // service ends up with the freshly loaded instance. A different list exits
                        // before this.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } while (false);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the playlist manager, after its
                    // modes and selection have been merged.
                    savePlaylist();
                    // This repeats the handover from the block above, using the flag computed
                    // before the list was replaced.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Blinking resumes here because the service may already be paused when the
                    // list arrives.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, the list is rebuilt from the resource
                // arrays and saved by the manager.
                expandPlaylist();
            } else if ("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean expandedPlaylistIsCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        expandedPlaylistIsCurrent = true;
                    }
                    else {
                        expandedPlaylistIsCurrent = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio613075_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    /// Active playlist shares selected track to minimize user confusion.
                    update_item:do {
                        // This is the same selection merge as for a loaded list. No save follows
                        // here, because expandPlaylist asks the manager to save after expanding.
                        if (audioService == null) {
                            break update_item;
                        }
                        if (playlist == null) {
                            break update_item;
                        }
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSamePlaylist(playlist)) {
                                    break update_item;
                                }
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                        audioService.getCurrentItem())) {
                                    AudioItem item = audioService.getCurrentItem();
                                    if (item != null) {
                                        index = playlist.indexOf(item);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(item.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            playlist.playbackState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } while (false);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (expandedPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops on every expanded broadcast, even when no playlist
                // came back.
                stopRefreshProgress();
            } else if ("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.caltatix.karolgsininternet.Audio613075.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.caltatix.karolgsininternet.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // accepts nothing else. Only a failed expansion ends the refresh animation.
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    switch(type) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
    /// Receptor broadcast para eventos de AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /// Receptor broadcast para eventos de AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is missing or plays another list.
            if (isPlayingThisPlaylist() == false) {
                /// El servicio no reproduce la lista que se muestra
                return;
            }
            if ("com.caltatix.karolgsininternet.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.caltatix.karolgsininternet.extra.STATE");
                intent.getIntExtra("com.caltatix.karolgsininternet.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: // Buffering
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pretending to be playing, even though we are buffering
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the progress loop and reads the title and
                        // both times again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped service blanks the title unless it already reads "no track".
                        boolean haveStatusText = statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false;
                        if (haveStatusText == true) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // The time label flashes while paused. A later Preparing, Playing or
                            // Stopped state stops it through resetBlink.
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change, so the playing row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caltatix.karolgsininternet.broadcast.POSITION_CHANGED".equals(action)) {
                // Progress update
                if (seekBar != null) {
                    // A missing position extra is taken as 0.
                    int pos = intent.getIntExtra("com.caltatix.karolgsininternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.caltatix.karolgsininternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.caltatix.karolgsininternet.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". With the service stopped, any other text
                // blanks a title that does not already read "no track".
                boolean havePlayerText = text != null && text.length() != 0;
                if (havePlayerText == false) {
                    text = getString(R.string.no_track);
                } else {
                    /// Con la reproducción detenida y un estado distinto de "sin pista",
                    /// el título se vacía.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(
                                    getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                // Set track title.
                setTrackTitle(text);
            } else if ("com.caltatix.karolgsininternet.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.caltatix.karolgsininternet.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.caltatix.karolgsininternet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title. refreshPlaybackUi later overwrites it
                    // only when the view is not cached, the text is null or it reads "no track".
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Subtask to synchronize on-disk caching state with the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read it without a
         * null check.
         */
        Audio613075 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and reaches the playlist and both services through the
         * activity field on each access.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Without a playlist or a bound cache service, nothing is reconciled and the list is
            // not redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(false);
            }
            // Network availability is read once before the loop, so a change while the loop runs
            // is not seen.
            boolean online = NetworkChecker.isAvailable();
            boolean changed = false;
            if (activity.audioService != null) {
                boolean isCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // isSelected matters only together with isCurrentPlaylist below, so its value for
                // items of another list has no effect.
                AudioItem currentItem =
                        isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = activity.playlist.size();
                // The loop checks isCancelled on each item, so cancelling from onStop ends it
                // early.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String streamUrl = item.uri;
                        boolean isSelected = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(streamUrl)) {
                            // getCacheItem is called only after isTracked, so a cache entry for
                            // this URI is expected to exist.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                            // A cached flag survives only with the file present; otherwise it
                            // is cleared.
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists == false) {
                                    activity.audioCacheService.setCached(streamUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached with its file present, and
                                // goes back to NONE otherwise. Either way the list has changed.
                                boolean exists = false;
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setCached(streamUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(streamUrl,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // cacheState comes from the item read before the updates above, so a
                            // status just set in this pass does not change this decision.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start only when online, and only for remote items
                            // that are not live streams.
                            if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (isCurrentPlaylist == false || isSelected == false)) {
                                // An item still marked as playing or streaming is set to STOPPED
                                // unless it is the current item of the list the service plays.
                                activity.audioCacheService.setStatus(streamUrl,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        /// Estado de la pista que se está reproduciendo
                        if (isCurrentPlaylist && isSelected) {
                            // The item the service holds gets its live state: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Any other state leaves it as
                            // it is.
                            AudioService audioService = activity.audioService;
                            // A local copy of the activity's service field, read on the background
                            // thread.
                            if (audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(streamUrl,
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(streamUrl,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service, only the cached flags and finished downloads are
                // reconciled, and playback states stay as they are.
                int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                // A cached item whose file exists is skipped and does not count as
                                // a change.
                                if (exists) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                // Only DOWNLOADED items are reconciled in this branch, and every
                                // other state is skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean exists = false;
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any tracked item that reaches this line counts as a change, whether
                            // its flag or its state was updated.
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /// Redibuja la lista si cambió el estado de la caché
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and something changed.
            if (isCancelled() == false &&
                    changed != false && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
