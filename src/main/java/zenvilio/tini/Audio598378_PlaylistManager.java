package zenvilio.tini;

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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio598378_PlaylistManager extends IntentService {
    // Flag indicating if a task is ended by cancellation.
    private volatile boolean cancelled;
    
    // Local broadcast manager for responding to background task state
    // changes.
    private LocalBroadcastManager broadcastManager;

    // Playlist last loaded or expanded.
    private static Playlist loadedPlaylist;
    
    // Current playlist manager status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Playlist loader for handling load and save actions.
    private volatile Playlist.PlaylistLoader storage;

    // Playlist builder for handling expand action.
    private volatile Playlist.PlaylistBuilder expander;

    // Intent actions.
    private static final String ACTION_CANCEL = "zenvilio.tini.Audio598378.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "zenvilio.tini.Audio598378.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "zenvilio.tini.Audio598378.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "zenvilio.tini.Audio598378.PlaylistManager.action.SAVE";
    
    // Extras for intents and broadcasts.
    private static final String EXTRA_FILENAME = "zenvilio.tini.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "zenvilio.tini.PlaylistManager.extra.STATUS";
    
    // Extras for action expand intents.
    private static final String EXTRA_FILES_RES_ID = "zenvilio.tini.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Local broadcast messages for playlist manager state changes.
    private static final String BROADCAST_ERROR = "zenvilio.tini.Audio598378.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "zenvilio.tini.Audio598378.PlaylistManager.broadcast.PLAYLIST_SAVED";


    // Settings for shared preferences.
    private static final String PREFERENCES_NAME = "zenvilio.tini.Audio598378.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    
    
    // Constructor.
    public Audio598378_PlaylistManager() {
        super("Audio598378_PlaylistManager");
    }
    
    /**
     * Creates a load intent to load playlist from storage.
     * A maximum age of 0 disables the staleness check.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio598378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the staleness check off in loadPlaylist. Without this extra, onHandleIntent
        // falls back to its default maximum age of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Loads the playlist stored in filename.  Returns null if it is
     * missing, stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        try {
            // A new loader is created for each load so that onStartCommand and onDestroy act on
            // the current one.
            storage = new Playlist.PlaylistLoader();
            
            if (storage != null) {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTime = System.currentTimeMillis();

                // Load playlist from file.
                storage.open(this, filename);

                // A cancelled or failed load returns null. A cancel changes no status here, so it
                // stays as the caller left it, normally LOADING.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long ageMillis =
                        currentTime - storage.timestamp;
                    
                    // Test for playlist staleness.
                    if (maxAgeMillis > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Construct playlist object from loaded data.
                        playlist = storage.read(this);
                        
                        // Set status to fresh.
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (final FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Reads the playlist manager status from shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            // Try reading playlist status.
            if (prefs.contains(PREF_PLAYLIST_STATUS)) {
                String prefsValue = prefs.getString(PREF_PLAYLIST_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                playlistStatus =
                        PlaylistStatus.valueOf(prefsValue);
            }
        }
        
        return playlistStatus;
    }


    /**
     * Returns the name prefix shared by this manager's actions and
     * broadcasts.
     */
    public static String getPreferencesName() {
        return "zenvilio.tini.Audio598378.PlaylistManager.";
    }
    
    /**
     * Sets loadedPlaylist to loaded playlist constructed elsewhere.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to filename and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Ensure that a valid filename is passed.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status to saving.
            setStatus(PlaylistStatus.SAVING);

            // Save playlist.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.write(this, filename);

                // Set status to saved.
                setStatus(PlaylistStatus.SAVED);

                // Send playlist saved broadcast.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);

                // This return keeps a successful save off the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // If filename is not valid or an error occurs and playlist is not
        // saved, set status to error and broadcast error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename is simply left out of the error broadcast.
        broadcastError(filename, null);
    }
    
    /**
     * Sets the playlist manager status in shared preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // Set local status too.
        this.status = status;

        // Persist playlist manager status between Android lifecycle events.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                // commit writes to storage synchronously on the calling thread, so the persisted
                // status is current before any broadcast that follows.
                editor.commit();
            }

        }
    }

    /**
     * Broadcasts an error message with the status and any other information
     * that is available.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status field, so callers must call setStatus before
        // broadcastError.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the playlist manager is currently expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // The static status checks read the persisted value rather than the instance field, so
        // callers do not need a running service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the playlist manager is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Use local broadcast manager for local notifications.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an ongoing load or save unless the status is saving.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // Stop expanding playlist if in progress.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        
        // Cancellation flags are set before the superclass shuts down the worker thread.
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get filename to load playlist from.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get maximum playlist age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        24 * 3600 * 1000);

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers that
                                // call getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                localIntent.putExtra(
                                        EXTRA_FILENAME, filename);
                                localIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            return;
                        } else {
                            // The status sent here comes from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING when the loader failed without
                            // throwing.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);

                            return;
                        }
                    }
                }

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get playlist to expand.
                Playlist oldPlaylist = loadedPlaylist;
                Playlist playlist = null;
                String oldPlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                // With no loaded playlist, nothing is built, and the request ends in
                // ERROR_EXPANDING with a null playlist id.
                if (oldPlaylist != null) {
                    Resources resources = getResources();

                    oldPlaylistId = oldPlaylist.id;

                    // A missing extra gives resource id 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename never saves. A null filename reads the flag, and if the
                    // flag is set, savePlaylist then fails with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null && resources != null) {
                        // Reinitialize playlist builder.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                oldPlaylist.name);

                        if (expander != null) {
                            // Load new files.
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions =
                                resources.getStringArray(descriptionsResId);
                            trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // Carry over settings from the old playlist.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.className = oldPlaylist.className;
                            expander.version = oldPlaylist.version;

                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // expander.cancel() may be called from onStartCommand on the main thread while
                    // tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                        return;
                    }
                }

                if (playlist != null) {
                    // Set status to expanded.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service about the expanded playlist.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the static playlist is replaced before the expanded
                        // broadcast goes out.
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // Saving runs after the expanded broadcast, so the final persisted status is
                    // SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its arguments pass validation. If they fail,
                // the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get playlist to save.
                Playlist playlist = loadedPlaylist;
                
                // Get filename to save playlist in.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while onHandleIntent handles intents one at a
		// time on the worker thread. Handling cancel here lets it reach a task that is already
		// running rather than waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared, so it stays true for the rest of this service instance.
			// Later load and expand requests handled by this instance report cancellation.
			cancelled = true;

			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
