/*
 * Runs playlist load, expand and save jobs from LOAD, EXPAND and SAVE intents on the IntentService
 * worker thread, one at a time, reporting each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in a private preferences file, so other components can poll
 * it through the static getStatus helpers. The loaded or expanded playlist sits in a static field
 * shared with callers, and EXPAND and SAVE work on whatever it holds. A CANCEL intent takes effect
 * in onStartCommand on the main thread, where it flags and cancels the running loader or builder.
 */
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

public class Audio598312_PlaylistManager extends IntentService {

	private final static String PREFIX = "zenvilio.tini.Audio598312.PlaylistManager."; //NON-NLS
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio598312_PlaylistManager() {
		super(Audio598312_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("zenvilio.tini.Audio598312.PlaylistManager.action.LOAD", null, context,
			Audio598312_PlaylistManager.class);
		intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra gets one day.
		intent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error; a cancel leaves the status at
	 * LOADING and a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				long ts = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) return null;
				// Age runs from the loader's timestamp to just before open. Example: max 86400000
				// and a timestamp 25 hours old gives 90000000, so STALE; a timestamp in the future
				// gives a negative age, also STALE.
				long age = ts - loader.timestamp;
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			setStatus(errorStatus);
		}
		return null;
	}

	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
			"zenvilio.tini.Audio598312.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// In this class only setStatus writes this key, always with an enum name(), so valueOf
			// round-trips; any other stored text would make valueOf throw
			// IllegalArgumentException.
			return PlaylistStatus.valueOf(prefs.getString(
				"STATUS", defaultStatus.name()));
		} else {
			return defaultStatus;
		}
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast, the same end as an IOException from write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status; commit() writes
		// synchronously, so a getStatus call right afterwards sees the new value.
		this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences("zenvilio.tini.Audio598312.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("zenvilio.tini.Audio598312.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so callers set the failing status before calling this.
		intent.putExtra(
			"zenvilio.tini.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) intent.putExtra(
			"zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra(
			"zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving; otherwise a running or pending loader is marked
		// cancelled, and a running or pending builder is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("zenvilio.tini.Audio598312.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"zenvilio.tini.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
					"zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist loaded while a
					// cancel arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent intent1 = new Intent();
							intent1.setAction(
								"zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent1.putExtra(
								"zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
							intent1.putExtra(
								"zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent1);
						}
					} else {
						// With no playlist and no cancel, the broadcast carries the status
						// loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent intent1 = new Intent();
						intent1.setAction(
							"zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(
							"zenvilio.tini.PlaylistManager.extra.STATUS", this.status.name());
						intent1.putExtra(
							"zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("zenvilio.tini.Audio598312.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy of the static field, so the whole expansion works on one object.
				Playlist currentPlaylist = Audio598312_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String currentId = currentPlaylist.id;
					// Each of the four ids must name a string-array resource; the default 0 is
					// never a valid resource id.
					int filesResId = intent.getIntExtra(
						"zenvilio.tini.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
						"zenvilio.tini.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after expansion; a null one does not, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
							"zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current one's id, name and metadata, plus
							// the tracks from the four arrays.
							expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.className = currentPlaylist.className;
								expander.version = currentPlaylist.version;
								playlist =
									expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, since the static field
						// is replaced with the built one only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							final Intent intent1 = new Intent();
							intent1.setAction(
								"zenvilio.tini.Audio598312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							Audio598312_PlaylistManager.currentPlaylist  = playlist;
							intent1.putExtra(
								"zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent1);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("zenvilio.tini.Audio598312.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
					intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME"));
			} else if ("zenvilio.tini.Audio598312.PlaylistManager.action.CANCEL".equals(action)) {
				;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here on the main thread because queued intents wait until the running job ends;
		// the CANCEL intent is still queued after this and does nothing in onHandleIntent.
		if (intent != null
				&& "zenvilio.tini.Audio598312.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
