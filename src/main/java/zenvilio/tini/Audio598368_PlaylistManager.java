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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. The status
 * is also written to SharedPreferences, so the static getters can read it without an instance.
 */
public class Audio598368_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string is built from this prefix, so changing it changes all of
     * them.
     */
    public static String getActionPrefix() {
		return "zenvilio.tini.Audio598368.PlaylistManager.";
    }

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

		private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

private LocalBroadcastManager broadcastManager;

/** Variabile statica contenente la playlist corrente. */
private static Playlist currentPlaylist;
	
/**
 * Volatile because onStartCommand and onDestroy write these on the main thread while
 * onHandleIntent reads them on the worker thread.
 */
private volatile boolean cancelled;

private volatile Playlist.PlaylistBuilder expander;

private volatile Playlist.PlaylistLoader loader;

private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

public Audio598368_PlaylistManager() {
	super("Audio598368_PlaylistManager");
}

/** Crea un'<code>Intent</code> che richiede il caricamento della playlist
 * dal nome file specificato, senza controllo sull'eta' del file. */
static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio598368_PlaylistManager.class);
    intent.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", fileName);
    // 0 turns off the age check. When this extra is absent, onHandleIntent uses a one-day default
    // instead.
    intent.putExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
}

/** Carica la playlist dal nome file specificato.
 * @param maxAgeMillis Eta' massima [in millisecondi] del file salvato su dispositivo
 * pena l'impossibilita' di caricarlo. Nel caso di valore non positivo, il controllo non verra' effettuato
 * e il file sara' caricato comunque.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			// Salva il momento in cui iniziera la procedura di caricamento, in modo da usare
			// questo momento come timestamp da confrontare con quello del file che viene caricato.
			long before = System.currentTimeMillis();
			
			// Carica le informazioni globali incluse nel playlist file.
			loader.open(this, filename);
			
			// Se il loading si e' concluso regolarmente, ...
			if (!loader.isCancelled() && !loader.isFailed()) {
				// A timestamp later than the start of loading also counts as stale. Example: with
				// maxAge 86400000 and a file saved 90000000 ms earlier, the result is STALE.
				long lastModified = loader.timestamp;
				
				// Se il file e' troppo vecchio termina prematuramente con risultato null (playlist non caricata)
				if ((maxAgeMillis <= 0) || ((before - lastModified >= 0) && (before - lastModified <= maxAgeMillis))) {
					// Carica la playlist.
					playlist = loader.read(this);
				} else {
					// Returns null without notifying AudioService. onHandleIntent then sends
					// NOT_LOADED, with STALE as the status.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// If the header reports cancelled, no status is set here, so the status stays
				// LOADING and null is returned; a file that can't be read throws, which ends in
				// ERROR_LOADING below.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This must come before the IOException catch because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	
	return playlist;
}

/** Restituisce un valore che identifica lo stato piu' recente
 * riguardante l'operazione di caricamento/salvataggio della
 * current playlist.
 */
static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	PlaylistStatus dflt = PlaylistStatus.UNKNOWN;
	
	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("zenvilio.tini.Audio598368.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) &&
								(sharedPreferences.contains("STATUS"))) {
					// valueOf throws IllegalArgumentException for a stored name that is no longer
					// an enum constant, so renaming constants breaks values already saved.
					String status = sharedPreferences.getString("STATUS", dflt.name());
					return PlaylistStatus.valueOf(status);
		}
	
	return dflt;
}

/** Imposta la current playlist su quella passata come argomento */
static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
}

/** Metodo wrapper di comodo utilizzato in diversi punti per salvare una playlist.<br />
 * Viene inviato il broadcast <code>BROADCAST_PLAYLIST_SAVED</code> in caso di salvataggio
 * avvenuto con successo, e il broadcast <code>BROADCAST_ERROR</code> in caso contrario. */
private void savePlaylist(Playlist playlist, String fileName) {
	// Se la playlist non e' valida, o il nome file non e' valido, il salvataggio non puo' essere effettuato
	if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
		// A null or empty file name ends here. The error broadcast then carries no FILENAME extra
		// for null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	} else {
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, so a cancel request also marks this save's loader as
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
}

/**
 * commit() writes synchronously, so the new status is stored before any broadcast sent after this
 * call.
 */
private void setStatus(PlaylistStatus status) {
		this.status = status;
	
		SharedPreferences sharedPreferences = getSharedPreferences("zenvilio.tini.Audio598368.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
}

/**
* Metodo wrapper di comodo utilizzato in diversi punti per notificare uno stato di errore.<br />
* Viene inviato il broadcast <code>BROADCAST_ERROR</code>, con un extra value <code>EXTRA_STATUS</code>
* contenente il nome dello stato corrente del manager. Se specificati, vengono anche notificati
* l'extra <code>EXTRA_FILENAME</code> e l'extra <code>EXTRA_PLAYLIST_ID</code>.
*/
private void broadcastError(String fileName, String newPlaylistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// Callers set the status first, so this extra carries the cause of the error.
	broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.STATUS", status.name());
	if (fileName != null) {
		broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", fileName);
	}
	if (newPlaylistId != null) {
		broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
	}
	broadcastManager.sendBroadcast(broadcast);
}

/** Restituisce la current playlist. */
static Playlist getCurrentPlaylist() {
		return currentPlaylist;
}

static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

static boolean isLoading(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading, and in isSaving it also counts as saving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
}

static boolean isSaving(ContextWrapper contextWrapper) {
	PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
}

@Override
public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A loader is left alone while SAVING so a save in progress is not cut off. A pending or
	// running expander is always cancelled.
	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	
	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
		expander.cancel();
	}
	
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	if (intent == null) return;

	final String action = intent.getAction();
	if (ACTION_LOAD.equals(action)) {
		// LOADING is set before the file name is checked, so isLoading reports true immediately.
		setStatus(PlaylistStatus.LOADING);
		
		final String filename = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME");
		// Se non specificata, l'eta' massima del file e' di un giorno
		final long maxAgeMillis = intent.getLongExtra("zenvilio.tini.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 86400000l);
		if ((filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		// Cancellation is checked before the result, so a playlist read just as a cancel arrives
		// is dropped and currentPlaylist stays unchanged.
		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			// La playlist e' stata caricata
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast is sent, so receivers can read
				// it with getCurrentPlaylist.
				setCurrentPlaylist(playlist);
				broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else {
			// La playlist non e' stata caricata
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
			// header failed without an exception.
			broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.STATUS", status.name());
			broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	} else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Works on the static current playlist as it is when handling starts.
		Playlist originalPlaylist = currentPlaylist;
		if (originalPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else {
			String expandedPlaylistId = originalPlaylist.id;
			
			// All four ids must name string-array resources, because they are read with
			// getStringArray below.
			int filesResId = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("zenvilio.tini.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveAsFilename = intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME");
			// An empty file name turns off saving even when it is requested. A null name does not,
			// and the save then ends in ERROR_SAVING.
			boolean doSavePlaylist = ("".equals(saveAsFilename)) ? false : intent.getBooleanExtra("zenvilio.tini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder is seeded with the original id and station count, and the
					// metadata is copied, so the expanded playlist keeps them and gains the
					// tracks.
					expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						{
							expander.version = originalPlaylist.version;
							expander.description = originalPlaylist.description;
							expander.name = originalPlaylist.name;
							expander.category = originalPlaylist.category;
							expander.className = originalPlaylist.className;
						}
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrives during the build wins over a playlist that was built
			// successfully.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is given the original playlist, before the current playlist is
				// replaced.
				AudioService.onPlaylistExpanded(originalPlaylist);
				
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("zenvilio.tini.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				
				// Saving happens after the EXPANDED broadcast, so the status moves EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (doSavePlaylist) savePlaylist(expandedPlaylist, saveAsFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			}
		}
	} else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current when this intent is handled.
		savePlaylist(currentPlaylist, intent.getStringExtra("zenvilio.tini.PlaylistManager.extra.FILENAME"));
	} else if (ACTION_CANCEL.equals(action)) {}
}

/**
 * Intercetta la richiesta di annullamento dell'operazione in corso
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// The cancel is acted on here, on the main thread, as soon as it is delivered, instead of
	// waiting behind the running intent. The flag stays true for the rest of this service
	// instance.
	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		
		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) expander.cancel();
		
		stopSelf();
	}

	// The cancel intent is still queued, and onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
}
}
