/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, reporting
 * outcomes through local broadcasts and persisting a PlaylistStatus in SharedPreferences so other
 * components can query it through static methods. onHandleIntent dispatches on the action: LOAD
 * reads a file through a Playlist.PlaylistLoader and publishes the result as the static current
 * playlist; EXPAND rebuilds the current playlist with tracks taken from string-array resources and
 * can then save it; SAVE writes the current playlist to a file. CANCEL is intercepted in
 * onStartCommand on the main thread, where it raises the volatile cancelled flag and cancels
 * whatever loader or builder the worker thread holds. The static isLoading/isSaving/isExpanding
 * checks read the persisted status, not the instance field, so they need no service instance.
 */
package zenvilio.tini;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE never
 * overlap within one service instance; only onStartCommand and onDestroy touch the shared fields
 * from another thread, which is why those fields are volatile.
 */
public class Audio598376_PlaylistManager extends IntentService {
    // The name of the SharedPreferences file used to store
    // various playlist-related flags and other data.
    private final static String sSharedPreferencesName = "zenvilio.tini.Audio598376.PlaylistManager";

    // Common prefix of the actions and broadcasts:
    private final static String sPrefix = "zenvilio.tini.Audio598376.PlaylistManager.";

    // Intent action constants:
    private final static String sActionPrefix = sPrefix + "action.";
    final static String sActionLoad = sActionPrefix + "LOAD";
    final static String sActionSave = sActionPrefix + "SAVE";
    final static String sActionExpand = sActionPrefix + "EXPAND";
    final static String sActionCancel = sActionPrefix + "CANCEL";

    // Intent extra constants:
    private final static String sExtraPrefix = "zenvilio.tini.PlaylistManager.extra.";
    final static String sExtraFilename = sExtraPrefix + "FILENAME";
    final static String sExtraStatus = sExtraPrefix + "STATUS";
    /**
     * A positive value enables the staleness check in loadPlaylist; zero or a negative value
     * disables it. When the extra is absent, onHandleIntent uses 86400000 ms, i.e. 24 hours.
     */
    final static String sExtraMaxAgeMillisecs = sExtraPrefix + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read during EXPAND; each defaults to 0 when absent.
     */
    final static String sExtraTitlesResId = sExtraPrefix + "TITLES_RES_ID";
    final static String sExtraDescriptionsResId = sExtraPrefix + "DESCRIPTIONS_RES_ID";
    final static String sExtraFilesResId = sExtraPrefix + "FILES_RES_ID";
    final static String sExtraTrackTypesResId = sExtraPrefix + "TRACK_TYPES_RES_ID";
    final static String sExtraPlaylistId = sExtraPrefix + "PLAYLIST_ID";
    final static String sExtraSaveAfterExpanding = sExtraPrefix + "SAVE_AFTER_EXPANDING";

    // Intent broadcast constants:
    private final static String sBroadcastPrefix = sPrefix + "broadcast.";
    public final static String sBroadcastPlaylistLoaded = sBroadcastPrefix + "PLAYLIST_LOADED";
    public final static String sBroadcastPlaylistNotLoaded = sBroadcastPrefix + "PLAYLIST_NOT_LOADED";
    public final static String sBroadcastPlaylistSaved = sBroadcastPrefix + "PLAYLIST_SAVED";
    public final static String sBroadcastPlaylistExpanded = sBroadcastPrefix + "PLAYLIST_EXPANDED";
    public final static String sBroadcastError = sBroadcastPrefix + "ERROR";

    // The Playlist object that will be exposed
    // to the user of this service.
    private static Playlist currentPlaylist = null;

    // These will be used to cancel
    // any loading/expanding in progress.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it before publishing
     * any result.
     */
    private volatile boolean cancelled;

    // A LocalBroadcastManager instance to
    // communicate with the UI and the service.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Default status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public Audio598376_PlaylistManager() {
        super(Audio598376_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent aimed at this service; a max age of 0 makes loadPlaylist skip
     * the staleness check entirely.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(sActionLoad, null, context, Audio598376_PlaylistManager.class);
        intent.putExtra(sExtraFilename, filename);
        // Always load the playlist,
        // regardless of how old it is:
        intent.putExtra(sExtraMaxAgeMillisecs, 0L);

        return intent;
    }

    /**
     * Returns null whenever no playlist is produced, with the status recording why: STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed without throwing, the
     * status is left as LOADING and the caller decides what to report.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Instantiate a PlaylistLoader:
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Try to load the playlist from the file:
                long currentTimestamp = System.currentTimeMillis();
                // The timestamp is taken before opening, so the time spent reading the file is not
                // counted toward the file's age.
                playlistLoader.open(this, filename);

                // Make sure we did not get cancelled while loading:
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // If maxAgeMillisecs is positive and the File's
                    // timestamp is earlier than (currentTimestamp - maxAgeMillisecs)
                    // or lies in the future, then the file is considered stale
                    // and the loading attempt is abandoned:
                    long fileAgeMillisecs = currentTimestamp - playlistLoader.timestamp;
                    // Example: with maxAgeMillisecs 86400000 and a file written 90000000 ms ago,
                    // the age 90000000 exceeds the limit and the load is abandoned as STALE; a
                    // file timestamp later than now gives a negative age and is also treated as
                    // stale.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Build the Playlist object from the loaded data:
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // as current and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one or a missing file would be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when the key has never
     * been written. valueOf throws IllegalArgumentException for a stored string that is no longer
     * a constant name, so renaming a PlaylistStatus constant invalidates statuses already on disk.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return sPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. The write reuses the playlistLoader field, so a CANCEL
     * or onDestroy arriving meanwhile targets this writer.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)  {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(sBroadcastPlaylistSaved);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(sExtraFilename, filename);
                broadcastManager.sendBroadcast(intent);

                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit(), which writes synchronously, so a
     * static getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(sSharedPreferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell which failure occurred; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify the UI via a broadcast:
        Intent intent = new Intent();
        intent.setAction(sBroadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(sExtraStatus, status.name());

        if (filename != null) {
            intent.putExtra(sExtraFilename, filename);
        }

        if (playlistId != null) {
            intent.putExtra(sExtraPlaylistId, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Holds whatever LOAD or EXPAND last published; null until one of them succeeds.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand all
        // three checks return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; onHandleIntent, savePlaylist and broadcastError
        // all send through it without a null check.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the writer created by savePlaylist, so it is left in
        // its current state rather than marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // Cancel the loading:
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Cancel the expanding:
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before anything else, so isLoading reports true as soon as
            // the request reaches the worker thread.
            if (sActionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;

                final String filename = intent.getStringExtra(sExtraFilename);
                // Intents from createLoadIntent carry 0 and so bypass this 24-hour default.
                final long maxAgeMillisecs = intent.getLongExtra(sExtraMaxAgeMillisecs, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Two separate cancel signals are checked: the flag set by CANCEL, and the
                    // cancelled state of the loader or of a builder left over from an earlier
                    // EXPAND on this instance; either one turns the result into CANCELLED_LOADING.
                    if (!cancelled) {
                        if ((playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.setAction(sBroadcastPlaylistLoaded);
                                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The playlist is stored before the broadcast goes out, so a
                                    // receiver calling getCurrentPlaylist already gets the new
                                    // one.
                                    setCurrentPlaylist(playlist);
                                    returnIntent.putExtra(sExtraFilename, filename);
                                    returnIntent.putExtra(sExtraPlaylistId, playlist.id);
                                    broadcastManager.sendBroadcast(returnIntent);
                                }
                            }
                            else {
                                // The status extra carries the reason set by loadPlaylist, such as
                                // STALE or NOT_FOUND, or LOADING when the loader reported failure
                                // without throwing.
                                Intent errorIntent = new Intent();
                                errorIntent.setAction(sBroadcastPlaylistNotLoaded);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra(sExtraStatus, status.name());
                                errorIntent.putExtra(sExtraFilename, filename);
                                broadcastManager.sendBroadcast(errorIntent);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Error:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when the filename extra is missing or empty; nothing is read.
                    broadcastError(filename, null);
                }
            }
            else if (sActionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // EXPAND works only on a playlist already published by an earlier LOAD or EXPAND.
                Playlist currentPlaylist = Audio598376_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // All four resource ids must be supplied: getStringArray throws
                    // Resources.NotFoundException for id 0, since 0 is never a valid resource id.
                    int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
                    String filename = intent.getStringExtra(sExtraFilename);
                    // Example: with the flag true and no filename extra, "".equals(null) is false,
                    // so saveAfterExpanding is true; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(sExtraSaveAfterExpanding, false));

                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The new builder keeps the current playlist's id and name, so the
                                // expanded playlist replaces the old one under the same id.
                                playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Seed the PlaylistBuilder with the current Playlist's attributes:
                                    playlistExpander.category = currentPlaylist.category;
                                    // Metadata is copied before build() so the expanded playlist
                                    // carries the same attributes as the one it replaces.
                                    playlistExpander.className = currentPlaylist.className;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.version = currentPlaylist.version;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        // Cancellation seen before any work is done ends the request immediately
                        // with the playlist id, skipping the checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // A cancel delivered through onStartCommand or onDestroy during building takes
                    // precedence over any playlist that build() returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (playlist != null) {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction(sBroadcastPlaylistExpanded);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the playlist is stored before the broadcast is
                                // sent.
                                setCurrentPlaylist(playlist);
                                returnIntent.putExtra(sExtraPlaylistId, playlist.id);
                                broadcastManager.sendBroadcast(returnIntent);
                            }

                            // Saving happens after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (sActionSave.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid; a null current
                // playlist or missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(sExtraFilename);

                // Save the current playlist:
                savePlaylist(Audio598376_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (sActionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent is delivered, so CANCEL can act on a LOAD
        // or EXPAND that the worker thread is still busy with.
        if (intent != null) {
            final String action = intent.getAction();
            if (sActionCancel.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, whereas the builder
                    // is cancelled through its cancel() method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id asks the system to stop the whole service, which
                // leads to onDestroy and its own cancellation of a loader or builder that is still
                // pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL is
        // then ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
