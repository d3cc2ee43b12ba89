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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio598364_PlaylistManager extends IntentService {

	// - status

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// - playlist data

	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set cancel state
	 * while onHandleIntent uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; every successful load and expand replaces it,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	// - local broadcast manager
	
	private LocalBroadcastManager broadcaster;
	
	// - this prefix must start and end with a dot
	
	private static final String BROADCAST_ACTION_PREFIX = "zenvilio.tini.Audio598364.PlaylistManager.";
	public  static String getActionPrefix() { return BROADCAST_ACTION_PREFIX; }

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The file name is the prefix without its trailing dot,
		// "zenvilio.tini.Audio598364.PlaylistManager"; setStatus writes to the same file, so the
		// two must agree.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			BROADCAST_ACTION_PREFIX.substring(0, BROADCAST_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Status is read from preferences rather than the field, so this check works with no service
	 * instance running; EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio598364_PlaylistManager() {
		super("Audio598364_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		
		Intent msgIntent = new Intent("zenvilio.tini.Audio598364.PlaylistManager.action.LOAD", null, context, 
			Audio598364_PlaylistManager.class);
		msgIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the age check off in loadPlaylist, so intents built here never end
		// STALE; without this extra the limit is 86400000 ms, 24 hours.
		msgIntent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return msgIntent;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
        // cancel any loading or expanding that may be in progress,
        // but leave the loader alone while a save is under way
        if (status != PlaylistStatus.SAVING && playlistLoader != null 
        	&& (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		if ("zenvilio.tini.Audio598364.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// enable playlist caching
			String filename = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME");
			long maxAgeMilliSecs = intent.getLongExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				86400000L);
			// A null or empty filename stops with ERROR_LOADING before any loader is made.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// do not load the playlist if the task has been cancelled
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// note that a null playlist could also be because of the age limit
			if (newPlaylist != null)
			{
				Intent initIntent = null;
				if (newPlaylist != null) {
					initIntent = new Intent();
		        	initIntent.setAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_LOADED");
					initIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// store a reference to the loaded playlist
		        	setCurrentPlaylist(newPlaylist);
		    		initIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
		    		initIntent.putExtra("zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    		// The playlist is stored before the intent goes out, so receivers calling
		    		// getCurrentPlaylist get the new one; only its id travels in the intent.
		    		broadcaster.sendBroadcast(initIntent);
	        	}
			} else {
	    		Intent initIntent = new Intent();
	        	initIntent.setAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				initIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		// STATUS carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
	    		// ERROR_LOADING.
	    		initIntent.putExtra("zenvilio.tini.PlaylistManager.extra.STATUS", status.name());
	    		initIntent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
	    		broadcaster.sendBroadcast(initIntent);
			}
			// at the time of loading status has already been set
			
		} else if ("zenvilio.tini.Audio598364.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// build an expanded playlist from the string array resources named in the intent
			Playlist currentPlaylist = Audio598364_PlaylistManager.getCurrentPlaylist();
			Playlist newPlaylist = null;
			String filename = "";
			String playlistId = null;
			boolean saveAfterExpand = false;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// Each id is 0 when its extra is absent, and Resources.getStringArray throws
				// NotFoundException for an id that does not exist, so the sender must supply all
				// four.
				int filesResID = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME");
				// Only an empty string turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which rejects it with ERROR_SAVING.
				saveAfterExpand = !"".equals(filename)
					&& intent.getBooleanExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// do not expand if the task has been cancelled
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (currentPlaylist != null && resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String trackTypes[] = resources.getStringArray(trackTypesResID);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.link = currentPlaylist.link;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.className = currentPlaylist.className;
							newPlaylist = playlistExpander.addTracks(files, titles, 
								descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// do not continue if the task has been cancelled
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// publish the expanded playlist
			if (newPlaylist != null) {
				// Status becomes EXPANDED before the broadcast; a requested save then moves it to
				// SAVING and on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
				Intent initIntent = null;
				if (newPlaylist != null) {
					initIntent = new Intent();
		        	initIntent.setAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					initIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// store a reference to the expanded playlist
		        	setCurrentPlaylist(newPlaylist);
		    		initIntent.putExtra("zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    		broadcaster.sendBroadcast(initIntent);
	        	}
				
				// save the expanded playlist if requested
				if (saveAfterExpand) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if ("zenvilio.tini.Audio598364.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// fetch the current playlist
			Playlist currentPlaylist = Audio598364_PlaylistManager.getCurrentPlaylist();
			// SAVE writes whatever the last load or expand stored; savePlaylist reports
			// ERROR_SAVING if nothing is stored.
			String filename = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME");
			
			savePlaylist(currentPlaylist, filename);

		} else if ("zenvilio.tini.Audio598364.PlaylistManager.action.CANCEL".equals(action)) {
			// ignore
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return newPlaylist;
		}
		try {
			// The time is taken before load, so a slow load does not add to the measured age.
			long nowDate = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// A cancelled load returns null and leaves the status at LOADING; a failed one is
				// an error.
				return newPlaylist;
			}
			// check cache age - maxAgeMilliSecs 0 means no limit
			long ageMilliSecs = nowDate - playlistLoader.timestamp;
			// With a max age of 86,400,000 ms, data 90,000,000 ms old is STALE; a timestamp later
			// than now gives a negative age and is STALE too.
			if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return newPlaylist;
			}
			// build the Playlist object only when the cached data is fresh enough
			newPlaylist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist currentPlaylist, String filename) {

		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces any earlier one, so CANCEL and onDestroy then act on this save.
		playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
		if (playlistLoader == null) {
			return;
		}
		// write the playlist to the given file
		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// notify listeners
			Intent intent = new Intent();
	        intent.setAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
		    broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
			BROADCAST_ACTION_PREFIX.substring(0, BROADCAST_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes before it returns, so readStatus sees the new value once setStatus
				// is done.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
        intent.setAction("zenvilio.tini.Audio598364.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("zenvilio.tini.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// can be called any time while playlist is loading or expanding
			if ("zenvilio.tini.Audio598364.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays true for the rest of this instance, so LOAD and EXPAND intents
				// still queued to it end as cancelled.
				cancelled = true;
		        // stop any loading or expanding in progress
		        if (playlistLoader != null) {
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
				// Stopping leads to onDestroy, which cancels again unless a save is in progress.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * This service runs in a worker thread and when its task has 
	 * no more messages to process, the thread finishes.
	 * 
	 */
}
