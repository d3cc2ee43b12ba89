/*
 * Runs playlist work off the main thread as a queued IntentService: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Intents are handled one at a time in onHandleIntent; a successful load or expansion
 * replaces the static currentPlaylist that later expand and save requests read. Each step records
 * a PlaylistStatus in both a field and SharedPreferences, so other components can poll it through
 * the static getters. Outcomes are reported as local broadcasts carrying the filename, playlist id
 * or status name. Cancel requests are caught in onStartCommand on the main thread, so they can
 * stop a loader or builder that is already running.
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

public class Audio598374_PlaylistManager extends IntentService {
	
	/**
	 * Action strings that onHandleIntent dispatches on; ACTION_CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "zenvilio.tini.Audio598374.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "zenvilio.tini.Audio598374.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "zenvilio.tini.Audio598374.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "zenvilio.tini.Audio598374.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcast actions sent through broadcaster; error and not-loaded broadcasts carry the
	 * status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = "zenvilio.tini.Audio598374.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "zenvilio.tini.Audio598374.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "zenvilio.tini.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "zenvilio.tini.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "zenvilio.tini.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the preferences file where setStatus stores the status under SHARED_PREFS_STATUS;
	 * getKeyPrefix derives its prefix from it.
	 */
	private static final String SHARED_PREFS_NAME = "zenvilio.tini.Audio598374.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance: set after a successful load or expansion and read
	 * by the expand and save branches.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the loader or builder now in use, so onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * broadcastError reads this field, so setStatus must run before it for the broadcast to carry
	 * the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * For example, "zenvilio.tini.Audio598374.PlaylistManager." with a trailing dot.
	 */
	public static String getKeyPrefix() {
		return SHARED_PREFS_NAME + ".";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value is turned back into a
	 * constant with valueOf, so it must be the name of a PlaylistStatus constant, as setStatus
	 * writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		if (settings != null) {
			if (settings.contains(SHARED_PREFS_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (
			(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		);
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file loads however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio598374_PlaylistManager.ACTION_LOAD, null, context, Audio598374_PlaylistManager.class);
		intent.putExtra(Audio598374_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio598374_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
	}
	
	/**
	 * Returns null when the loader reports cancelled or failed, when the file is stale (status
	 * STALE), or when opening or reading throws (status NOT_FOUND or ERROR_LOADING). Only a
	 * successful read sets FRESH and tells AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before open so the age is measured from the start of the load.
				long beforeLoadMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					// determine whether or not the playlist is fresh or stale
					//
					long ageOfLastPlaylistWrite = beforeLoadMillis - loader.timestamp;
					// A negative age, meaning a timestamp later than the load start, also counts
					// as stale. Example: maxAgeMillis 86,400,000 and a file written 90,000,000 ms
					// earlier gives an age over the limit, so null is returned.
					if (maxAgeMillis > 0 && (ageOfLastPlaylistWrite < 0 || ageOfLastPlaylistWrite > maxAgeMillis)) {
						// if there is a max age specified and the playlist is too old, don't load it
						//
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only when one of the catch blocks ran.
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the write goes through a new loader stored in the shared field, and success sets
	 * SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING before the write keeps onDestroy from cancelling this loader.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(SHARED_PREFS_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * The filename and playlist id are added only when not null, so receivers must allow for
	 * either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is marked cancelled only while no save is in progress, so a write is allowed to
	 * finish; a pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once rather
	 * than waiting behind queued work. The intent is still passed to super and later reaches the
	 * empty ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (
			intent != null && Audio598374_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())
			) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio598374_PlaylistManager() {
		super("Audio598374_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio598374_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio598374_PlaylistManager.EXTRA_FILENAME);
				// With no extra the limit is 1000*60*60*24 = 86,400,000 ms, one day; intents from
				// createLoadIntent always carry 0 instead.
				long maxAgeMillis = intent.getLongExtra(Audio598374_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Math.round(1000 * 60 * 60 * 24));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancel can arrive while loadPlaylist runs; a
				// cancelled load broadcasts an error even if a playlist was read.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				Intent broadcastIntent;
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (Audio598374_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Works on the current playlist, so a load must have succeeded earlier; without
				// one the else branch below reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Resource ids default to 0 when absent, and each is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra(Audio598374_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio598374_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio598374_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio598374_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio598374_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check, so saving can still be requested and
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(Audio598374_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder starts from the current playlist's id and name, and
								// these lines carry its other metadata over to the new playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.className = playlist.className;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during addTracks or build discards the result and
					// reports CANCELLED_EXPANDING.
					if ( (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before expansion, and is told before
						// currentPlaylist is replaced by newPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED, and the status moves on to
						// SAVING then SAVED.
						if (savePlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (Audio598374_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only if its argument checks pass, and reports
				// ERROR_SAVING when no playlist is loaded.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Audio598374_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Audio598374_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
