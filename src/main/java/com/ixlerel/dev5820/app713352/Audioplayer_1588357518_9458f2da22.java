/*
 * Shows one playlist of audio tracks in a list under a control bar, and drives a bound playback
 * service by sending it start intents. The playlist is built directly from resource arrays, or it
 * comes from a playlist manager service that loads, expands and saves a JSON file and reports back
 * through local broadcasts; each report replaces the playlist field and resyncs the playback
 * service. A second bound service keeps cache records, and a background task matches those records
 * to files on disk and to the playing track. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so service-driven updates arrive only
 * between those two calls. A context menu on each row sets sounds, shares, shows track info and
 * manages downloads, and a managed dialog shows the track info that is gathered.
 */
package com.ixlerel.dev5820.app713352;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity is its own click listener for the control bar and its own context-menu and
 * item-click listener for the playlist adapter, so taps on controls and rows all come back into
 * onClick, onCreateMenu, onContextItemSelected and onItemClick.
 */
public class Audioplayer_1588357518_9458f2da22 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Ids of the two managed dialogs that onCreateDialog builds and onPrepareDialog fills: 2 shows
     * the gathered track info, and 3 is the spinner shown while that info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from 1, 2 and 3, which serve as the storage permission request codes for ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_PERMISSION_FOR_WRITE_SETTINGS = 50;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no app label has been chosen yet; onCreate fills it with the default id, and the
     * share fallback text uses it.
     */
    int appLabelId = -1;
    private int toolbarColor;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sync task started each time the cache service connects; onStop cancels it and clears the
     * field.
     */
    private Audioplayer_1588357518_9458f2da22.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog scrolls back to it after a rotation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. They live in fields so they survive recreation through
     * the saved state; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is running; it is saved as
     * a parcelable, so a recreated activity starts the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. Cancelling the spinner or destroying the activity cancels it.
     */
    Cancelable pendingTask;
    /**
     * Stream URI compared by isNewBadHtml: a live stream whose URI equals this value skips the
     * metadata fetch. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be open. Its OK button and cancel clear it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity hands over a non-configuration instance, and reset in each onPause.
     */
    private boolean retainingConfig;

    /**
     * Service objects taken from their binders in the connection callbacks. They stay null until
     * the services connect, so every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list. It can differ from the one the playback service holds;
     * isPlayingPlaylist compares the two. Manager broadcasts replace it.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks pendingCache;
    /**
     * Views looked up lazily and cached. onStop drops trackTitleView and seekBar so that they are
     * looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand. It
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0 once and then clears it.
     */
    private boolean playlistLoadPending;
    /**
     * Refresh entry of the options menu, or null when the menu lacks it. The refresh spinner can
     * only be attached through it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees the flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry.
     */
    private boolean needRefresh;
    /**
     * A single toast reused by showToast, so repeated messages update one toast instead of queuing
     * new ones.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the control bar. applyThemeColors replaces both, and the shuffle
     * and repeat icons use them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * audioServiceBound is set once the connection arrives, and audioBindRequested as soon as
     * bindService is called. Together they keep onStart from binding twice and tell onStop that an
     * unbind is due.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Switches for the context-menu entries and the share action. Each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Next visibility that the blink task gives the current-time label.
     */
    private boolean timeBlinkOn = false;
    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start on launch, taken from the "AutoPlayTrack" extra of the launching intent. -1
     * means none. It is consumed once, by refreshList or the service connection, whichever runs
     * with both playlist and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * prompt is open. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Lowercases the analytics type, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null, any non-null
     * URI counts as new.
     */
    private boolean isNewBadHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the local path of a cached name and checks that the file exists.
     * It answers false when the service is not bound or the name is null or empty, so callers
     * treat the file as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for one item. With title "Song", no album, artist "Ann" and year
     * "1999", the text becomes "Song (Ann, 1999)". A shareable URI is appended after a space, and
     * the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is present; a
                // bare title is used as it stands.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // A shareable URI is added after the title part, with a space only when there is
                // text before it.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item with no title falls back to its URI alone. A null item or empty URI
                // leaves the text empty before formatting.
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the action and track first, so the rationale dialog and onRequestPermissionsResult
     * can find them later. Without storage permission it asks for it and returns; the request code
     * is the type, and the answer arrives in onRequestPermissionsResult. With permission, type 1,
     * 2 or 3 picks the ringtone, notification or alarm sound type.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audioplayer_1588357518_9458f2da22.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // fall through
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale needed; just ask for permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
                );
            }
            // The sound is set later, from the permission result, if the permission is granted.
            return;
        }
        // A type outside 1 to 3 sets nothing but still clears the pending state below.
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clear pending action
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the file name and a
     * maximum age. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles. onCreate passes 0 when track info was involved and
     * one day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start playlist load intent
        final Intent intent = new Intent(
            "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.LOAD",
            null,
            this,
            Audioplayer_1588357518_9458f2da22_PlaylistManager.class
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILENAME",
            "Audioplayer_1588357518_9458f2da22_playlist.json"
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
        );
        // Start service
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream with the metadata in result. It clears the lookup
     * state first and does the dialog work in a runnable posted to the main-thread handler, so it
     * can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        pendingTask = null;
        trackInfoItem = null;
        // Show track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed rather than dismissed, so the next lookup builds a
                    // fresh spinner through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String playlistTitle = "";
                    String metadataStatus = "";
                    // PlaylistResult.empty() is compared by identity and means no metadata. In
                    // that case only the item title is shown.
                    if (result != null && result != PlaylistResult.empty()) {
                        final String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Item title, a blank line, then the song title from the stream. For
                            // example, "Radio" and "Tune" give "Radio", an empty line, and "Tune".
                            playlistTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            playlistTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        metadataStatus = getString(result.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
                        );
                        metadataStatus += nl;
                        metadataStatus += getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners
                        );
                        metadataStatus += nl;
                        metadataStatus += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        metadataStatus += nl;
                        metadataStatus += getString(R.string.metadata_max_listeners, result.maxListeners);
                        metadataStatus += nl;
                        metadataStatus += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        playlistTitle = item.title;
                    }
                    trackInfoTitle = playlistTitle;
                    trackInfoShoutcast = metadataStatus;
                    // Streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties every track-info field, so nothing from an earlier track is shown.
     */
    void clearTrackInfoState() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A fresh result opens the dialog at the top.
     */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the finished lookup before the info dialog opens.
     */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        trackInfoItem = null;
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * icon, stores the choice under "PLAYLIST_MODE" and shows the toast if one is given. In
     * shuffle mode the local list is reshuffled; the service list is reshuffled only when its
     * order differs from the local one, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Regenerate the shuffle list
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // hasSameOrder decides whether the service's list needs its own new order.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update indicator
        updateShuffleIcon(mode);
        // Save to preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously; the stored name is read back by
                // readShufflePreference through ShuffleMode.valueOf.
                editor.commit();
            }
        }
        // Show toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service, the local playlist, the icon and the
     * "REPEAT_MODE" preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save to preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Setting a sound needs mounted external storage; setTrackAsSound checks this before anything
     * else.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the toast once with empty text and reuses it. A null or empty message shows nothing.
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
     * Looks up the total-time view on first use and writes the text; it does nothing if the layout
     * has no such view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup for the current-time label; the blink task only works once this view is
     * cached.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and it is the same playlist the
     * service holds. Previous and next, seeking, and every AudioServiceReceiver update depend on
     * it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback runs and the
     * service holds this playlist; playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the playlist into the manager's static slot before starting the SAVE intent, so the
     * service finds it there. Setting the slot after startService could let the service run first
     * and miss it. The manager reports with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Start playlist save intent
        final Intent intent = new Intent(
            "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1588357518_9458f2da22_PlaylistManager.class
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILENAME",
            "Audioplayer_1588357518_9458f2da22_playlist.json"
        );
        // Start service
        Audioplayer_1588357518_9458f2da22_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row index saved under "listIndex" in this activity's own preferences, or to
     * row 0 when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * player state and the current track when a playlist exists. onPause and the refresh action
     * call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            final int position = firstVisibleItem != RecyclerView.NO_POSITION ?
                firstVisibleItem : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, so each listener passed here switches on which
     * button was pressed. The cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label used by the analytics base class; the event calls in this class use the same
        // "Audio" category.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588357518_9458f2da22_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The swatch gives -1 when it has no background color; the toolbar color and control bar then
     * keep their current colors. The text color is always passed on, and applyThemeColors treats
     * -1 as a request to use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // Set new swatch
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Update Music Controls
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked through one static checker shared by all
        // instances, using the "material" key.
        return Audioplayer_1588357518_9458f2da22.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only the write-settings screen is handled here. If writing is now allowed and an action is
     * pending, setSoundWithPermission runs again and goes on to check storage permission;
     * otherwise the pending action is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop need a bound service and do nothing without one.
     * Previous and next fall back to moving the local selection when the service is not playing
     * this list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the local playlist to the service, resets its resume position and starts the
        // play action at the current index, or 0 when there is no playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                playIntent.putExtra(
                    "com.ixlerel.dev5820.app713352.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0
                );
                playIntent.putExtra(
                    "com.ixlerel.dev5820.app713352.extra.PLAYER_TYPE",
                    0
                );
                // Start service for playback
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent(
                    "Audio",
                    "Play",
                    "Audioplayer_1588357518_9458f2da22"
                );
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                // Start service for pause
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent shutdownIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                // Start service for shutdown
                startService(shutdownIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the local current index moves and the list is redrawn to show the new
            // selection.
            if (isPlayingPlaylist()) {
                final Intent prevIntent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                // Start service for previous track
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                // Start service for next track
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle by reading the stored mode, so the toggle follows the preference
            // even before a playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
            }
        }
    }

    /**
     * The item id carries the track position and the group id carries the action. Groups 1
     * ringtone, 2 notification, 3 alarm, 4 share and 6 track info match the entries added in
     * onCreateMenu. Id -1 belongs to no track and goes to super. Every handled group
     * returns true, even when its feature is switched off or nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // The write-settings check comes first; setSoundWithPermission then checks storage
                // permission. Without write access, the user is sent to the system settings
                // screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        setSettingsWithPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        setSettingsWithPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        setSettingsWithPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text for the chosen row, with the app label as a fallback when
                            // the text is empty.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                    R.string.listening_to,
                                    AppInfo.getLabel(this, appLabelId)
                                );
                            }
                            // Show sharing chooser
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Only stores the item and shows the spinner. onPrepareDialog starts the
                        // lookup from trackInfoItem when it prepares the spinner.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads only downloadable items that are not live streams, then starts
                    // playback of that row when the download finishes.
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Request made
                            final int requestCode = RequestCodes.next();
                            final Playlist pl = playlist;
                            final String trackTitle = audioItem.title;
                            // Build an intent for starting playback on successful download
                            final Intent startPlayer = new Intent(
                                "com.ixlerel.dev5820.app713352.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            startPlayer.putExtra("com.ixlerel.dev5820.app713352.extra.TRACK_INDEX", position);
                            startPlayer.putExtra("com.ixlerel.dev5820.app713352.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                startPlayer.putExtra("com.ixlerel.dev5820.app713352.extra.PLAYLIST_ID", pl.id);
                            }
                            startPlayer.putExtra(
                                "com.ixlerel.dev5820.app713352.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588357518_9458f2da22_PlaylistManager.getPreferencesName()
                            );
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startPlayer.putExtra("com.ixlerel.dev5820.app713352.extra.TITLE", trackTitle);
                            }
                            // Build an intent to request a playlist load
                            final Intent startPlaylistLoad = Audioplayer_1588357518_9458f2da22_PlaylistManager
                                    .createLoadIntent(
                                this,
                                "Audioplayer_1588357518_9458f2da22_playlist.json"
                            );
                            // Playlist load request nested inside the play intent, so the player
                            // can reload this activity's playlist file when it is started later.
                            startPlayer.putExtra(
                                "com.ixlerel.dev5820.app713352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), startPlaylistLoad, 0)
                            );
                            // Create pending intent for the download service to start with auto-play enabled
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                startPlayer,
                                0
                            );
                            // Check if intent was created
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download is sent to the cache service as a start intent carrying
                                // the URI, the autoplay flag and the pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent
                                    );
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev5820.app713352.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    downloadIntent.putExtra(
                                        "com.ixlerel.dev5820.app713352.extra.FROM_URI",
                                        audioItem.uri
                                    );
                                    downloadIntent.putExtra(
                                        "com.ixlerel.dev5820.app713352.extra.AUTOPLAY",
                                        true
                                    );
                                    downloadIntent.putExtra(
                                        "com.ixlerel.dev5820.app713352.extra.AUTOPLAY_INTENT",
                                        pendingIntent
                                    );
                                    // Start service for download with autoplay enabled
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent(
                                    "Audio",
                                    "Play",
                                    "Audioplayer_1588357518_9458f2da22"
                                );
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                return true;
            case 12:
                // Downloads the file only, with autoplay off and no playback intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev5820.app713352.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev5820.app713352.extra.FROM_URI",
                                        audioItem.uri
                                );
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev5820.app713352.extra.AUTOPLAY",
                                        false
                                );
                                // Start service for download without autoplay
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Both groups play the row and log a Play event.
            case 15:
                // Play the selected item
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent(
                    "Audio",
                    "Play",
                    "Audioplayer_1588357518_9458f2da22"
                );
                return true;
            case 16:
                // Pause applies only to the row the service is playing from this playlist. Resume
                // is switched off and its position cleared first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)
                        ) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // Start service for pause
                    startService(pauseIntent);
                }
                return true;
            case 17:
                // Stop follows the same rule as pause: only the current row of the service's
                // playlist, with resume switched off.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)
                        ) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    final Intent shutdownIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // Start service for shutdown
                    startService(shutdownIntent);
                }
                return true;
            case 18:
                // Rewinds the row to 0. For the playing row the service seeks and the cache
                // records position 0; for other rows only the cache record changes, which needs
                // the cache service. The list is redrawn whenever something changed.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)
                            ) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        int resumePosition = 0;
                        audioService.seekTo(resumePosition);
                        // Update cache
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                playlist.getItemUri(position),
                                resumePosition
                            );
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(
                            playlist.getItemUri(position),
                            0
                        );
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file, directly or through a DELETE start intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.ixlerel.dev5820.app713352.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra(
                                    "com.ixlerel.dev5820.app713352.extra.FROM_URI",
                                    audioItem.uri
                            );
                            // Start service for deletion
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            // Unknown groups, for example those of the base class menus, go to super.
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588357518_9458f2da22_activity_title);
        View view;
        // NO_ID as the inflated id keeps the id that the inflated layout declares.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Try to find play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Try to find pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Try to find prev button
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Try to find next button
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Try to find shuffle indicator
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        // Try to find repeat indicator
        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Create a list layout
        recyclerView = findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app label as not yet chosen.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getDefaultId(this);
        }
        boolean trackInfoPending = false;
        // Restores the dialog texts, the lookup item, the status title and the refresh flags saved
        // by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup item counts as pending track info, which makes the playlist load
            // below use a max age of 0.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status display
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        final boolean isPlaylistSaved = Audioplayer_1588357518_9458f2da22_PlaylistManager.isPlaylistSaved(
                this
        );
        // No saved playlist file yet: an expandable definition goes through the manager, and a
        // plain one is built here from the resource arrays and shown at once.
        if (!isPlaylistSaved) {
            // Set items from single set if found
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1588357518_9458f2da22_track_types,
                    R.array.Audioplayer_1588357518_9458f2da22_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds;
                // With track info showing or pending, 0 is passed as the max age; otherwise the
                // limit is one day.
                if (this.showingTrackInfo
                        || trackInfoPending
                        ) {
                    maxAgeMilliseconds = 0;
                } else {
                    // Update playlist once a day.
                    maxAgeMilliseconds = AlarmManager.INTERVAL_DAY;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Build playlist from the track resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1588357518_9458f2da22/playlist_1";
                expander.fromResources(
                    this,
                    R.array.Audioplayer_1588357518_9458f2da22_track_files,
                    R.array.Audioplayer_1588357518_9458f2da22_track_titles,
                    R.array.Audioplayer_1588357518_9458f2da22_track_descriptions,
                    R.array.Audioplayer_1588357518_9458f2da22_track_types
                );
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Update list
                refreshList();
            }
        } else {
            // A saved file exists. The expandable flag is only recomputed on a fresh start; on
            // recreation the restored flag stands.
            if (savedInstanceState == null) {
                // Set items from single set if found
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1588357518_9458f2da22_track_types,
                        R.array.Audioplayer_1588357518_9458f2da22_track_files
                );
            }
            // Start progress if expanding playlist
            if (Audioplayer_1588357518_9458f2da22_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // The saved file holds the list; a file older than a day is expanded again.
            loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Init AdView
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        // Get default display
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Apply default theme color. Can be updated from swatch in onToolbarSwatchReady(...).
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index and item, not a live stream, and
     * telephony when a ringtone is asked for. Each failure shows a toast. On success
     * SetRingtoneService does the work, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream has no file to use, so it cannot become any kind of sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Inform user
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Start intent to process ringtones on background thread
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app713352.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra(
                        "com.ixlerel.dev5820.app713352.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder
                    );
                    intent.putExtra("com.ixlerel.dev5820.app713352.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
                return;
            }
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        Toast.makeText(
                this,
                getString(
                        R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(type)
                ),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device has
     * no phone radio.
     */
    private boolean hasTelephony() {
        // Check if device has telephony service
        boolean hasTelephony;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws, and every
     * caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        final String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null
                );
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag keeps onSaveInstanceState from
                                        // bringing the dialog back after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling the spinner cancels the lookup and removes the spinner.
                        // Without a pending task nothing is cleared, and the spinner closes
                        // through its normal cancel.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text.
                    title.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)
                    );
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading
                );
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = trackInfoView.findViewById(
                        R.id.description_text
                );
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore position
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after layout; scrolling now would use the
                        // old content height.
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // After a recreation trackInfoItem comes from the saved state, so a restored spinner
            // starts the lookup again here.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams fetch stream metadata unless the URI equals lastBadHtml; in
                    // that case the dialog opens with the title only.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // Try to get stream info
                        final PlaylistCallbacks task = new PlaylistCallbacks(
                            new TrackInfoDownloadListener(this, audioItem)
                        );
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // Show track info without stream metadata
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // Try to get track info for the selected item
                    final TrackInfoTask.TrackInfoCallbacks callbacks = new TrackInfoTask.TrackInfoCallbacks() {
                        /**
                         * Handles the track info result on the UI thread.
                         * @param result holds the track info. May be null.
                         */
                        @Override
                        public final void onTrackInfoAvailable(TrackInfoResult result) {
                            final String playlistTitle;
                            final String shoutcastText;
                            final String albumTitle;
                            final String artistTitle;
                            final String trackYear;
                            final String trackDescription;
                            // TrackInfoResult.empty() is compared by identity. A null or empty
                            // result leaves only the item title and hides the other sections.
                            if (result != null && result != TrackInfoResult.empty()) {
                                String line = System.getProperty("line.separator");
                                if (result.getTitle().length() > 0) {
                                    // File titles use one line separator, where streams use a
                                    // blank line. For example, "Intro" and "Track 1" give "Intro"
                                    // on one line and "Track 1" on the next.
                                    playlistTitle = audioItem.title + line + result.getTitle();
                                } else {
                                    playlistTitle = audioItem.title;
                                }
                                // Two line separators make this text non-empty, so onPrepareDialog
                                // shows the metadata section for files too.
                                shoutcastText = line + line;
                                albumTitle = result.getAlbum();
                                artistTitle = result.getArtist();
                                trackYear = result.getYear();
                                trackDescription = result.getDescription();
                            } else {
                                playlistTitle = audioItem.title;
                                shoutcastText = "";
                                albumTitle = "";
                                artistTitle = "";
                                trackYear = "";
                                trackDescription = "";
                            }
                            trackInfoTitle = playlistTitle;
                            trackInfoShoutcast = shoutcastText;
                            trackInfoAlbum = albumTitle;
                            trackInfoArtist = artistTitle;
                            trackInfoYear = trackYear;
                            trackInfoDescription = trackDescription;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showDialog(DIALOG_TRACK_INFO);
                            pendingTask = null;
                            trackInfoItem = null;
                        }
                    };
                    // Assets are read through a file descriptor. With audioFolder "audio" and URI
                    // "a.mp3", the opened path is "audio/a.mp3"; an empty or null folder leaves
                    // the URI unchanged.
                    if (audioItem.isAsset()) {
                        // Get track description from asset
                        final AssetDescriptorTask task = new AssetDescriptorTask(callbacks);
                        pendingTask = task;
                        try {
                            // Prefix the playlist's audio folder if set
                            String assetPath = audioItem.uri;
                            String fileParentFolder = playlist.audioFolder;
                            if (fileParentFolder != null && !"".equals(fileParentFolder)) {
                                assetPath = fileParentFolder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Show track info with the title only
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // Get track description from the item's URI
                        final TrackInfoTask task = new TrackInfoTask(callbacks);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // No item to look up: the spinner is removed in a posted runnable, so the removal
                // happens after the current show call finishes.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    );
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null
                );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null
                );
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            // Saves the list position first, so refreshList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                // Save list state
                saveListState();
                // Update playlist
                expandPlaylist();
                consumed = true;
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent(
                    "Audio",
                    "Refresh",
                    "Audioplayer_1588357518_9458f2da22"
                );
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent shutdownIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // Start service for shutdown
                    startService(shutdownIntent);
                }
                consumed = true;
                break;
            // Prefers the service's now-playing text while it is prepared, skipping the no_track
            // placeholder, and adds a shareable URI. Otherwise it uses the local current item.
            // With no text at all it shares the app label instead.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                        getString(R.string.no_track)
                    )
                            ) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioTrack = audioService.getCurrentItem();
                    if (audioTrack != null && audioTrack.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                // Show sharing chooser
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
        }
        return consumed ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            Menu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem modeMenuItem = shuffleModeMenu.findItem(
                    getShuffleMode() == Playlist
                        .ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            Menu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem modeMenuItem = repeatModeMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. With a bound service it starts an auto-play track, or track 0 when a load is
     * pending. It plays only if the service is stopped, or paused on another playlist, so playback
     * of this list is not interrupted. Both triggers are cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Set up adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
            		new PlaylistAdapter(
	                    this,
	                    this,
	                    this,
	                    playlist,
                        R.layout.audio_list_row_audioplayer_1588357518_9458f2da22
	            )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistLoadPending = false;
            } else if (playlistLoadPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playlistLoadPending = false;
            }
        }
    }

    /**
     * Puts a configured but empty playlist from the expander into the manager's slot, then passes
     * the resource array ids, the file name and a save flag. The manager answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast; both stop the spinner started here.
     */
    private void expandPlaylist() {
        // Start playlist service
        final Intent intent = new Intent(
            "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1588357518_9458f2da22_PlaylistManager.class
        );
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1588357518_9458f2da22/playlist_1";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1588357518_9458f2da22_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1588357518_9458f2da22_track_files
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1588357518_9458f2da22_track_titles
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1588357518_9458f2da22_track_descriptions
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1588357518_9458f2da22_track_types
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILENAME",
            "Audioplayer_1588357518_9458f2da22_playlist.json"
        );
        intent.putExtra(
            "com.ixlerel.dev5820.app713352.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        // Start service
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only reload playlist if updateable
        if (playlistExpandable) {
            AdManager.onRestart();
            // Get playlist status
            final PlaylistStatus status =
                    Audioplayer_1588357518_9458f2da22_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Update playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Set up playlist
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent i = new Intent(
                    "com.ixlerel.dev5820.app713352.audio.action.START", null, this, AudioService.class
            );
            // Store the audio player type.
            i.putExtra("com.ixlerel.dev5820.app713352.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioServiceConnection
            // receives the binder.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up AudioService receiver
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.ixlerel.dev5820.app713352.broadcast.STATE_CHANGED"
            );
            audioServiceFilter.addAction("com.ixlerel.dev5820.app713352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app713352.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app713352.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app713352.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceFilter
                );
            }
        }
        // Set up SetRingtoneService receiver
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.ixlerel.dev5820.app713352.SetRingtoneService.RINGTONE_SET"
            );
            setRingtoneFilter.addAction("com.ixlerel.dev5820.app713352.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, setRingtoneFilter
                );
            }
        }
        // Set up PlaylistManagerService receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistManagerFilter.addAction(
                "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            playlistManagerFilter.addAction(
                "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            playlistManagerFilter.addAction(
                "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            playlistManagerFilter.addAction(
                "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.ERROR"
            );
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistManagerFilter
                );
            }
        }
        // The service may not be connected yet; refreshPlaybackUi then disables the seek bar and
        // shows the no_track title.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1588357518_9458f2da22_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is unbound too.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        // onStart binds the cache service whenever it is not connected, so it is bound here.
        unbindService(cacheServiceConnection);
        cacheBound = false;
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
        // Dropped so the next refresh looks them up again; the spinner stops because the menu may
        // be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A shared preferences file for the shuffle and repeat modes, separate from this activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app713352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, SEQUENTIAL when nothing is stored. valueOf throws if the stored
     * text is not a mode name.
     */
    private Playlist.ShuffleMode readShufflePreference() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                // Stored shuffle mode, sequential by default
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        return mode;
    }

    /**
     * Falls back to the playlist, then the service, then SEQUENTIAL, but only when no preferences
     * are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePreference();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored; valueOf throws on an unknown
     * name.
     */
    private Playlist.RepeatMode readRepeatPreference() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                // Stored repeat mode, off by default
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        return mode;
    }

    /**
     * Same fallback chain as getShuffleMode: the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPreference();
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

    /**
     * Sequential shows the shuffle icon in the inactive color; shuffle keeps the current drawable
     * and tints it with the active color. Other values use the inactive tint and return early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleModeIndicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            shuffleModeIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon with the inactive color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both tinted with the active color by the final call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
        	int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatModeIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    iconColor = activeColor;
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatModeIndicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            repeatModeIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Stores the pending action, then asks for confirmation before opening the system
     * write-settings screen for this package. The result returns to onActivityResult under
     * REQUEST_PERMISSION_FOR_WRITE_SETTINGS; declining clears the pending action.
     */
    private void setSettingsWithPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.ixlerel.dev5820.app713352"
                            ));
                            startActivityForResult(intent, REQUEST_PERMISSION_FOR_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // fall through
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * With a refresh menu entry, a progress view replaces its icon. Without one, only
     * progressWhenReady is set, so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Restores the refresh icon if the entry exists and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            // Play the selected item
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent(
                "Audio",
                "Play",
                "Audioplayer_1588357518_9458f2da22"
            );
        }
    }

    @Override
    public final void onCreateMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the current index, then reads the item through the adapter, so nothing plays before an
     * adapter exists. The playback service gets this playlist with resume off and a play intent
     * for the row. If the service is not bound yet, the play intent also binds it, and the
     * connection callback refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null) {
            // Start player service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeEnabled(false);
                final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra(
                    "com.ixlerel.dev5820.app713352.extra.TRACK_INDEX",
                    position
                );
                // Start service
                startService(intent);
                // Clear cached title text view
                trackTitleView = null;
                if (!audioServiceBound) {
                    // Bind service
                    audioBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // Enables seeking only while the service plays this playlist. When the service is
        // prepared, it sets the bar maximum, the title (only if it is missing or the placeholder),
        // and the current and total times, and it starts the once-a-second updater while playing.
        // Otherwise the bar and times reset, the title becomes no_track and the list redraws.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            RecyclerView.Adapter baseAdapter;
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Get max track duration, so the progress bar can be set
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the current track title
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(
                            getString(R.string.no_track))
                            ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get current progress, so that the progress bar and the current time can
                    // be updated
                    int current = audioService.getCurrentPosition();
                    // Check if player is stopped
                    String currentTimeText;
                    // -1 means the service has no position, shown as 0:00; a duration of -1 is
                    // treated the same way below.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTimeText = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    // Get max duration, so that the total time can be set
                    final int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    // Start progress updater
                    if (audioService.isPlaying()) {
                        // The first tick comes one second later; progressUpdater keeps posting
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset progress bar for neutral state
                    seekBar.setProgress(0);
                }
                // Attach progress listener to the seek bar
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                                     boolean fromUser) {
                            // Only user drags seek, and only when the service plays this playlist;
                            // progress set by code never triggers a seek.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        // Update progress in play audio service
                                        audioService.seekTo(progress);
                                    }
                                    // Update time label
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                // Set play and pause buttons
                updatePlayPauseButtons(
                        audioService.isPlaying()
                );
            } else {
                // Reset progress bar for neutral state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Set play and pause buttons
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved with the instance state and compared against
     * the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With -1 the active color comes from the toolbar theme's foreground; without that theme the
     * previous active color stays, starting at 0xdfffffff. The inactive color starts equal to
     * active and is then derived from the theme. Play, pause, skip, title and times use the active
     * color; shuffle and repeat start with the inactive one.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            // Fall back to the toolbar theme's foreground color
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyTextColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeColor = bodyTextColor;
            }
        } else {
            // Apply swatch body text color as active color
            activeColor = bodyTextColor;
        }
        inactiveColor = activeColor;
        // Derive the inactive color from the toolbar theme
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        // Apply active color to play and pause buttons
        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply active color to title and current time
        final TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        // Apply active color to skip next/prev buttons
        final ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply inactive color to shuffle mode
        final ImageView shuffleModeIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN
            );
        }
        // Apply inactive color to repeat mode
        final ImageView repeatModeIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN
            );
        }
        // Apply active color to total time view
        final TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void startTimeBlink() {
        // Starts the repeating blink of the current-time label; the paused state and the service
        // connection call it.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. It does
     * nothing until currentTimeView has been looked up.
     */
    private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Stops the blink only once the current-time view is cached, and leaves the label visible so
     * it never stays hidden after a pause ends.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every second, copies the service position into the bar and the label, and shows 0:00 when
     * the position is -1. It stops posting itself as soon as the service is not playing, or when
     * the service or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(
                                current
                        );
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(
                                current
                        );
                        setCurrentTime("0:00");
                    }
                    // Continue update every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect it stores the service, refreshes the controls and starts the blink if this
     * playlist is paused. It then reconciles playlists: a service running the same playlist lends
     * its object to the list, and a service with no or an empty playlist receives ours. Auto-play
     * or a pending load is served last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the service object
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Set play and pause buttons
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    // Check if player is on pause to blink the current time for visual feedback
                    if (audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }
            // Check if playlist empty
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Check if service is running a playlist
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Cancel resume
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        // Redraw with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Set the playlist of the audioService
                    audioService.setPlaylist(playlist);
                    // Cancel resume
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
            // Update modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // get the service object
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1588357518_9458f2da22_cache.dat");
            // Brings the cache records in line with the files and the playing track
            cacheTask = new CacheSyncTask();
            cacheTask.player = Audioplayer_1588357518_9458f2da22.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Moves a new playlist into the service. When the service holds a different object that is
     * still the same playlist, the current index is carried over: the service's index if the item
     * there matches the playing item, otherwise the playing item looked up in the new list, then
     * its URI. The player state is also copied. A service holding another playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                if (!currentPlaylist.isSameAs(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Update current track index
                    int updatedIndex = currentPlaylist.getCurrentIndex();
                    // Check if playlist track at same index matches
                    if (updatedIndex == -1 ||
                        !AudioItem.areSame(
                            currentPlaylist.getItem(updatedIndex),
                            audioService.getCurrentItem()
                        )
                    ) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Try to find current track in list
                            updatedIndex = newPlaylist.indexOf(currentTrack);
                            if (updatedIndex == -1) {
                                // Try to find current track by its URI
                                updatedIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            updatedIndex = -1;
                        }
                    }
                    // Update track index in new playlist
                    if (newPlaylist.isValidIndex(updatedIndex)) {
                        newPlaylist.setCurrentIndex(updatedIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Update service
            audioService.setPlaylist(newPlaylist);
            // Cancel resume
            audioService.resumePosition = 0;
        }
    }

    /**
     * Background pass over the shown playlist that brings each cache record into line with the
     * files on disk, the network flags and the playing track. It reads activity fields through
     * player and returns a Boolean saying whether any record changed; onPostExecute redraws the
     * list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1588357518_9458f2da22 player;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = player.playlist;
            boolean refreshing = false;
            if (currentPlaylist != null && player.audioCacheService != null) {
                final boolean localFilesAvailable = NetworkUtils.canUseLocalFiles();
                final boolean downloadAvailable = NetworkUtils.canDownload();
                if (player.audioService != null) {
                    final boolean isServicePlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                    // Outside the service's playlist, each item is compared with AudioItem.empty()
                    // as the playing item.
                    final AudioItem playingItem = isServicePlaylist
                            ? player.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int length = player.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean itemIsPlaying = item.matches(playingItem);
                            if (player.audioCacheService.isItemSaved(filePath)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(filePath);
                                if (cacheItem.saved) {
                                    // A record flagged as saved loses the flag when local files
                                    // cannot be used or the cached file is missing.
                                    if (!(localFilesAvailable && player.cachedFileExists(cacheItem.fromUri))) {
                                        player.audioCacheService.setItemFlag(filePath, false);
                                        refreshing = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (localFilesAvailable && player.cachedFileExists(cacheItem.fromUri)) {
                                        player.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        player.audioCacheService.setItemStatus(filePath, CacheItem.Status.NONE);
                                    }
                                    refreshing = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume only when downloading is possible, and
                                // only for downloadable items that are not live streams.
                                if (downloadAvailable && status == CacheItem.Status.QUEUED) {
                                    // Resume queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        player.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isServicePlaylist || !itemIsPlaying)) {
                                    player.audioCacheService.setItemStatus(filePath, CacheItem.Status.STOPPED);
                                    refreshing = true;
                                }
                            }
                            // The playing item's record reflects the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. Any other state leaves the
                            // record as it is.
                            if (isServicePlaylist && itemIsPlaying) {
                                // Update cache status of currently playing item
                                CacheItem.Status status;
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!player.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                player.audioCacheService.setItemStatus(filePath, status);
                                refreshing = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the saved flags and downloaded statuses are
                    // reconciled; no statuses are set and no downloads resume.
                    final int length = player.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (player.audioCacheService.isItemSaved(filePath)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(filePath);
                                if (cacheItem.saved) {
                                    if (localFilesAvailable && player.cachedFileExists(cacheItem.fromUri)) {
                                        continue;
                                    }
                                    player.audioCacheService.setItemFlag(filePath, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (localFilesAvailable && player.cachedFileExists(cacheItem.fromUri)) {
                                        player.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        player.audioCacheService.setItemStatus(filePath, CacheItem.Status.NONE);
                                    }
                                }
                                refreshing = true;
                            }
                        }
                    }
                }
            }
            // Return refresh flag
            return refreshing;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshListOnExit = (Boolean) result;
            if (!isCancelled() && refreshListOnExit && player.recyclerView != null) {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; both actions are accepted and no UI changes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app713352.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.ixlerel.dev5820.app713352.SetRingtoneService.ERROR".equals(action)) {
                // Errors are ignored
            }
        }
    }

    /**
     * Handles the manager's reports. Loaded and expanded lists replace the playlist, take the
     * stored modes, and are synced to the service. A not-loaded report starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service with the
                // old list; a service without a playlist counts as a match.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and put on the new list, so the stored
                // preferences win over the modes in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // New playlist available
                Playlist newPlaylist = Audioplayer_1588357518_9458f2da22_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update UI
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once; the expanded branch relies on the
                    // manager's own save flag instead.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Cancel resume
                        audioService.resumePosition = 0;
                    }
                    // Update status bar
                    refreshPlaybackUi();
                    // Adjust time blinking
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // Check if player is on pause to blink the current time for visual feedback
                            if (audioService.getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // New playlist available
                Playlist newPlaylist = Audioplayer_1588357518_9458f2da22_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update UI
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Cancel resume
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist saved
            } else if ("com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws if the status text is not a PlaylistStatus name; only
                // ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra(
                    "com.ixlerel.dev5820.app713352.PlaylistManager.extra.STATUS"
                );
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            // fall through
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects playback broadcasts in the control bar, but only while the service plays this
     * activity's playlist; every other broadcast is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Check that we're playing a playlist
            if (!isPlayingPlaylist()) {
                // Do nothing if we're not
                return;
            }
            // Process different actions
            if ("com.ixlerel.dev5820.app713352.broadcast.STATE_CHANGED".equals(action)) {
                final String newState =
                        intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app713352.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State. Preparing and Playing show the
                // pause button, Paused shows play and blinks the time, and Stopped resets the bar,
                // the time and the title.
                switch (AudioService.State.valueOf(newState)) {
                    case Preparing:
                        // Update track title
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText()
                            );
                        }
                        // Show progress UI
                        updatePlayPauseButtons(true);
                        // Stop time blink
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(
                                0
                            );
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Update progress
                        refreshPlaybackUi();
                        // Show progress UI
                        updatePlayPauseButtons(true);
                        // Stop time blink
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Show progress UI
                        updatePlayPauseButtons(false);
                        // Start time blink
                        startTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(
                                0
                            );
                        }
                        // Update current time
                        setCurrentTime("0:00");
                        // Set play and pause buttons
                        updatePlayPauseButtons(false);
                        // Stop time blink
                        stopTimeBlink();
                        // Reset title
                        if (statusText != null && !statusText.equals(getString(
                            R.string.no_track))
                            ) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app713352.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar.
                if (seekBar != null) {
                    // The bar and the label move to the position in the broadcast, or 0 when the
                    // extra is missing.
                    int progress = intent.getIntExtra(
                        "com.ixlerel.dev5820.app713352.extra.SEEK_POSITION",
                        0
                    );
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ixlerel.dev5820.app713352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Real text is cleared instead when
                // the service is stopped and a real title is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // Clear the title while the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        // Check if we have a previous title
                        if (statusText != null && !statusText.equals(getString(
                            R.string.no_track))
                                ) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.ixlerel.dev5820.app713352.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are handled through the now playing text broadcast.
            } else if ("com.ixlerel.dev5820.app713352.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the service's message; an error without a
                // message changes nothing.
                String errorString = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so it reacts to nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
