/*
 * Plays a playlist's tracks through one MediaPlayer at a time, driven by intents reaching
 * onStartCommand and by direct calls from bound clients. A PLAY request runs handlePlay, then
 * play, then startCurrent, which releases any old player, builds a new one on an asset, a cached
 * file or the streamed address, and prepares it asynchronously; onPrepared seeks to resumePosition
 * and resume starts playback once audio focus is granted. Completion, errors, skips, pauses and
 * focus changes re-enter startCurrent, fail, stop or pause, and every change of state passes
 * through setState so the playlist's playerState and the STATE_CHANGED broadcast follow it. The
 * static loadedPlaylist and running fields carry playlists from the managers' worker threads to
 * the live service, whose handler replays a waiting PLAY on the main thread.
 */
package com.ixlerel.dev5820.app713352;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled tracks from the playlist's audio
 * folder in assets, downloaded tracks from the cache, and everything else by streaming its
 * address. Clients bind it for direct calls and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents; it reports through local broadcasts.
 */
public class AudioService extends Service implements AudioFocusCallback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * onStartCommand matches these actions exactly, and the get...Action methods hand them out so
     * clients can build matching intents.
     */
    private static final String ACTION_PLAY = "com.ixlerel.dev5820.app713352.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev5820.app713352.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev5820.app713352.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev5820.app713352.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixlerel.dev5820.app713352.audio.action.NEXT";
    /**
     * Read with a default of -1, which play treats as the current track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev5820.app713352.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app713352.extra.PLAYLIST_ID";
    /**
     * A PendingIntent that handlePlay sends to ask for a load when neither the held nor the last
     * loaded playlist has the requested id.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev5820.app713352.extra.PLAYLIST_LOAD_INTENT";
    /**
     * The cache file the player screen makes current; a downloaded track is played from it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Volume for both channels while ducked; onFocusGained puts it back to 1.0.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * The last playlist a playlist manager loaded, for a PLAY request whose playlist the service
     * does not hold.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate and cleared in onDestroy so onPlaylistLoaded can reach the live instance;
     * null while no service exists.
     */
    private static AudioService running;

    /**
     * Where the next prepared track starts, in milliseconds, while resume is enabled.
     */
    int resumePosition;
    /**
     * When false, onPrepared never seeks and stop does not record the position; pause still
     * records it.
     */
    private boolean resumeEnabled = true;
    private Playlist playlist;
    /**
     * The item startCurrent last chose; releasing the player leaves it set, so fail and
     * getNowPlayingText can still name it.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; duration, position and seek calls
     * check it because otherwise the player is absent or not ready.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean ducked;
    /**
     * Marks a pause caused by losing focus, the only kind onFocusGained undoes; resume clears it,
     * so once playback restarts a later user pause is not lifted by focus returning.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusHelper audioFocus;
    private LocalBroadcastManager broadcastManager;
    /**
     * A PLAY request waiting for its playlist to be loaded.
     */
    private Intent pendingPlay;
    /**
     * Runs posted work on the main thread, where onStartCommand also runs, so pendingPlay is not
     * touched from the managers' threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called by the playlist managers, on their worker threads, after a load.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Stored before looking for the service, so a PLAY arriving later with this id finds it in
        // handlePlay even when no service was running.
        loadedPlaylist = playlist;
        // Read once into a local so the null check and the posted work use the same instance even
        // if onDestroy clears running meanwhile.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a waiting request for this playlist's id is replayed; it is cleared
                    // first, and handlePlay then finds loadedPlaylist matching and calls
                    // setPlaylist before playing.
                    final Intent intent = service.pendingPlay;
                    if (intent != null && playlist != null
                            && playlist.id != null && playlist.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.handlePlay(intent);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers after the playlist was expanded: a loaded copy of it is out
     * of date.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        final Playlist loaded = loadedPlaylist;
        // Dropping the stale copy makes the next PLAY for that playlist send its load intent again
        // instead of using old contents.
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The service is both context and callback, so focus changes arrive in onFocusGained and
        // onFocusLost.
        audioFocus = new AudioFocusHelper(this, this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocus.abandonFocus();
        // Cleared only when it still points at this instance, so a newer service's registration is
        // kept.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP also ends the service; the other actions leave it running.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // After the system kills the service it is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * A request naming a playlist the service does not hold takes the last loaded one when it
     * matches, and otherwise asks for a load and waits for it.
     */
    private void handlePlay(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A switch is needed only when the intent names a playlist other than the held one;
        // without an id the held playlist plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final Playlist loaded = loadedPlaylist;
            if (loaded != null && playlistId.equals(loaded.id)) {
                // The matching loaded copy becomes the held playlist and the request falls through
                // to play.
                setPlaylist(loaded);
            } else {
                // Kept until onPlaylistLoaded delivers this id; a newer request replaces an older
                // waiting one.
                pendingPlay = intent;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // If the PendingIntent was cancelled no load will answer, so the request
                        // is dropped; with no load intent at all it still waits for any load of
                        // that id.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                    }
                }
                // Nothing plays now; onPlaylistLoaded replays the intent later.
                return;
            }
        }
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
    }

    /**
     * Plays the track at index; -1 plays the current track, or the first one. The paused current
     * track resumes where it was.
     */
    private void play(int index) {
        // An absent or empty playlist is ignored and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // -1 becomes the current index, which may itself be -1 when no track was chosen yet.
            index = playlist.getCurrentIndex();
        }
        // Only a paused, prepared player on the requested track continues in place; any other case
        // builds a new player, and resumePosition decides where it starts.
        if (state == State.Paused && prepared && playlist.isCurrentIndex(index)) {
            resume();
            return;
        }
        // A valid index is selected; an invalid one with no current track lets next(MANUAL)
        // choose, and an invalid one with a current track replays it: index 7 on a three-track
        // list whose current index is 1 restarts track 1.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.Trigger.MANUAL);
        }
        startCurrent();
    }

    private void startCurrent() {
        // Read before releasePlayer so the old player is gone before a new one exists, keeping at
        // most one player.
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        releasePlayer();
        currentItem = item;
        // Without a current item no player is built, and the state becomes Stopped without a
        // TRACK_CHANGED broadcast.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Looked up for every item, but assets come first, then the cached file, then
            // streaming.
            final String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                String assetPath = item.uri;
                // The playlist's audio folder is put in front unless it is null or empty: folder
                // "audio" and uri "a.mp3" give "audio/a.mp3".
                if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                    assetPath = playlist.audioFolder + "/" + assetPath;
                }
                final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
                // Only an address played directly counts as streaming.
                streaming = true;
            }
            // State and broadcasts go out before prepareAsync so listeners see Preparing and the
            // new title before onPrepared; getNowPlayingText returns empty text while Stopped, so
            // Preparing must be set first.
            setState(State.Preparing);
            sendLocalBroadcast("com.ixlerel.dev5820.app713352.broadcast.TRACK_CHANGED");
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    /**
     * The downloaded file of a remote track, or null when it is not in the cache.
     */
    private static String getCachedPath(AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A path is returned only when the map exists, the item is downloadable, its record is
        // saved with a path and that file is still on disk; a deleted file falls back to
        // streaming.
        if (cache != null && item.isDownloadable()) {
            final CacheItem cacheItem = cache.getItem(item.uri);
            if (cacheItem.saved && cacheItem.path != null && new File(cacheItem.path).exists()) {
                return cacheItem.path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek comes before start, so a track stopped at 42000 ms starts there when prepared
        // again; 0 starts at the beginning.
        if (resumeEnabled && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        resume();
    }

    /**
     * Starts the prepared player once audio focus is granted; without focus it stays paused.
     */
    private void resume() {
        pausedByFocusLoss = false;
        // Without focus the prepared player waits in Paused, and a later play of the same track
        // tries again.
        if (audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /**
     * At the end of a track the playlist's repeat and shuffle rules pick the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared so the next track starts from its beginning.
        resumePosition = 0;
        // With no playlist, or when next(AUTOMATIC) returns false, playback stops.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            startCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        final Intent intent = new Intent("com.ixlerel.dev5820.app713352.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // error_unable_to_play is formatted with the item's title, or an empty title when there is
        // no item.
        intent.putExtra("com.ixlerel.dev5820.app713352.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only a playing track pauses; the stored position serves a rebuilt player, while resume
        // continues this player in place.
        if (state == State.Playing) {
            player.pause();
            resumePosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Read before releasePlayer, which nulls the player and clears prepared.
        if (prepared && resumeEnabled) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        audioFocus.abandonFocus();
        setState(State.Stopped);
        // Sent after Stopped is set, so it carries an empty now-playing text.
        broadcastNowPlaying();
    }

    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        // A skipped-to track always starts at its beginning.
        resumePosition = 0;
        // When next(MANUAL) or previous() returns false nothing changes.
        if (forward ? playlist.next(Playlist.Trigger.MANUAL) : playlist.previous()) {
            if (state == State.Stopped) {
                // Nothing plays: only the current track moves, and the list is drawn again
                setState(State.Stopped);
            } else {
                // From Preparing, Playing or Paused the new track starts at once, so skipping
                // while paused starts playback.
                startCurrent();
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Resets prepared and ducked but leaves state to the caller.
        prepared = false;
        ducked = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent("com.ixlerel.dev5820.app713352.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app713352.extra.STATE", newState.name());
        intent.putExtra("com.ixlerel.dev5820.app713352.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        final Intent intent = new Intent("com.ixlerel.dev5820.app713352.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app713352.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendLocalBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onFocusGained() {
        // A focus gain first undoes ducking, then resumes only a pause that a focus loss caused.
        if (ducked && player != null) {
            player.setVolume(1.0f, 1.0f);
            ducked = false;
        }
        if (pausedByFocusLoss && state == State.Paused && prepared) {
            resume();
        }
    }

    /**
     * A loss that allows ducking lowers the volume; any other loss pauses until focus returns.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        // Focus losses are ignored unless a track is playing.
        if (state != State.Playing) {
            return;
        }
        if (canDuck) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            ducked = true;
        } else {
            // pause records the position and sets Paused; the flag is set afterwards so
            // onFocusGained knows to resume.
            pause();
            pausedByFocusLoss = true;
        }
    }

    public void seekTo(int position) {
        // Ignored until prepared; POSITION_CHANGED goes out only for a seek passed to the player.
        if (prepared) {
            player.seekTo(position);
            final Intent intent = new Intent("com.ixlerel.dev5820.app713352.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5820.app713352.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference; the current player keeps playing and the new playlist is used
        // from the next start or skip.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title ("Track N" when it has none), empty while stopped.
     */
    public String getNowPlayingText() {
        // Empty while Stopped even though currentItem survives the stop.
        if (state == State.Stopped || currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // An untitled item at index 2 gives track_n formatted with 3; without a playlist the
        // number is 1.
        return getString(R.string.track_n, playlist != null ? playlist.indexOf(currentItem) + 1 : 1);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the current track plays from its address rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
