/*
 * A PLAY names a track index and, optionally, a playlist id. An unknown playlist is taken from
 * loadedPlaylist, or requested from its manager through a PendingIntent, and the track starts when
 * that manager's PLAYLIST_LOADED broadcast arrives. playCurrent builds a new MediaPlayer for every
 * track and prepares it asynchronously: onPrepared starts it, onCompletion moves on through the
 * playlist and onError retries the same track. Every state change goes through setState, which
 * copies it into the playlist's playerState, moves the service into or out of the foreground and
 * broadcasts STATE_CHANGED. Bound clients reach the service itself through ServiceBinder.
 */
package zenvilio.tini;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks through the platform MediaPlayer: bundled assets from the playlist's
 * folder, remote files and live streams from their URLs. Screens bind to it and send it the
 * actions that the get*Action() methods return; it reports back by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "zenvilio.tini.audio.action.";
	private static final String EXTRA_PREFIX = "zenvilio.tini.extra.";
	private static final String BROADCAST_PREFIX = "zenvilio.tini.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * These count retries after the first failure, so a track gets up to three tries in all before
	 * the error is reported.
	 */
	private static final int MAX_RETRIES = 2;
	/** the cache file that the screens make current */
	static final String CACHE_FILE = "audio_cache.dat";

	/** The playlist a manager loaded last, taken by a PLAY that waits for its load. */
	private static Playlist loadedPlaylist;

	/** Tries that failed for the current track; reset for each track asked for or played next. */
	public int retryCount;

	/**
	 * Bound screens share this through getPlaylist, and setState writes the player state into it.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * Only setPlaylist reads this: when it is true, handing over a playlist starts its current
	 * track.
	 */
	private boolean playWhenReady;
	/**
	 * True while the source is the track's URL rather than a local file; playCurrent sets it again
	 * for each track.
	 */
	private boolean streaming;
	/**
	 * At most one receiver waits for a playlist load, and a new load replaces it.
	 */
	private BroadcastReceiver playlistLoadReceiver;
	private LocalBroadcastManager broadcastManager;

	static void onPlaylistLoaded(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** The loaded copy of an expanded playlist is stale: a later PLAY loads it again. */
	static void onPlaylistExpanded(final Playlist oldPlaylist) {
		// The loaded copy is cleared only when it is the playlist that was expanded; other loaded
		// playlists are kept.
		if (oldPlaylist != null && oldPlaylist.isSamePlaylist(loadedPlaylist)) {
			loadedPlaylist = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or an unknown action does nothing, but the retry count is still reset.
		final String action = intent != null ? intent.getAction() : null;
		// a track asked for gets its own tries
		retryCount = 0;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			// PREVIOUS replays whatever track previous() leaves current. NEXT plays only when
			// next(MANUAL) returns true, and otherwise leaves playback as it is.
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		// START_NOT_STICKY means the system does not restart the service by itself after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterLoadReceiver();
		releasePlayer();
		super.onDestroy();
	}

	private void onPlay(final Intent intent) {
		final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A missing id keeps the current playlist, and an id that matches the current playlist
		// skips loading.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			if (loadedPlaylist != null && playlistId.equals(loadedPlaylist.id)) {
				playlist = loadedPlaylist;
			} else {
				loadPlaylistAndPlay(intent, playlistId, index);
				return;
			}
		}
		if (playlist == null) return;
		// Resuming reuses the paused player and keeps its position. It applies when no index is
		// given or when the index names the paused track.
		if (state == PlaybackState.Paused && (index == -1 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// without a track named or current, the first one plays
		playlist.setCurrentIndex(index != -1 || playlist.getCurrentItem() != null ? index : 0);
		// With index -1 and a current track set, setCurrentIndex receives -1. With index -1 and no
		// current track, it receives 0, the first track.
		playCurrent();
	}

	/** Asks the named playlist's manager to load it, and plays the track once it has. */
	private void loadPlaylistAndPlay(final Intent intent, final String playlistId, final int index) {
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		final String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		// Both extras are needed: one to ask for the load, and one to build the PLAYLIST_LOADED
		// action to wait for.
		if (loadIntent == null || managerPrefix == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Only one load waits at a time, so the receiver of an earlier pending PLAY is dropped.
		unregisterLoadReceiver();
		playlistLoadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent broadcast) {
				// Loads of other playlists through the same manager are ignored, and the receiver
				// stays registered for the playlist that was asked for.
				if (loadedPlaylist == null || !playlistId.equals(loadedPlaylist.id)) return;
				unregisterLoadReceiver();
				playlist = loadedPlaylist;
				// The index is used as given, -1 included, without onPlay's fallback to 0.
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		};
		// The prefix is joined directly to "broadcast.PLAYLIST_LOADED" with nothing in between, so
		// it has to include any separator itself.
		final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadReceiver, filter);
		try {
			// The receiver is registered before the request goes out, so a reply that comes at
			// once is not missed.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			unregisterLoadReceiver();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void unregisterLoadReceiver() {
		if (playlistLoadReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadReceiver);
			playlistLoadReceiver = null;
		}
	}

	/** Prepares the playlist's current track; it starts once prepared. */
	private void playCurrent() {
		final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) return;
		// This is worked out before currentItem is replaced, so a retry or a replay of the same
		// track sends no TRACK_CHANGED.
		final boolean changed = !AudioItem.areSame(item, currentItem);
		// Any earlier player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				streaming = false;
				// The asset path is the playlist's folder plus the item's uri. The descriptor's
				// offset and length pick the track out of the packaged assets, and the descriptor
				// can be closed once setDataSource returns.
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				// a track kept in the offline cache plays from its file
				final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
				// The cached path is used only when the entry is flagged cached and the path names
				// an existing file. Otherwise the track streams from its URL, so a deleted cache
				// file falls back to the network.
				final String cached = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
				streaming = !new File(cached).isFile();
				player.setDataSource(streaming ? item.uri : cached);
			}
			setState(PlaybackState.Preparing);
			if (changed) broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
			broadcastNowPlaying();
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// The track starts even if a pause was asked for during preparation, since pause acts only
		// in Playing.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track, the playlist's repeat mode says what follows. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Each track reached at the end of the one before it gets a fresh set of tries.
		retryCount = 0;
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	/** A failing track is tried again MAX_RETRIES times, then reported. */
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playCurrent();
		} else {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(currentItem != null ? currentItem.title : getString(R.string.no_track));
		}
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// A pause in any other state, Preparing included, is ignored.
		if (player != null && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		// Keeps the playlist's playerState in step so the row menus can choose their entries.
		if (playlist != null) playlist.playerState = newState;
		if (newState == PlaybackState.Playing) {
			// Each entry into Playing posts the notification again with the current title. Paused
			// and Preparing keep the service in the foreground; only Stopped leaves it.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		}
		final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		// This service always sends PLAYER_TYPE 0.
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private android.app.Notification buildNotification() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, and creating a channel that already exists
		// does not add a second one.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setOngoing(true);
		// The notification reopens the playlist's screen by class name, flagged fromNotification,
		// but only when the playlist names a class.
		if (playlist != null && playlist.className != null) {
			final Intent open = new Intent().setClassName(this, playlist.className)
				.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void broadcastNowPlaying() {
		final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(final String message) {
		final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With playWhenReady set, the playlist's current track starts at once. */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (playWhenReady && playlist != null && playlist.getCurrentItem() != null) {
			playCurrent();
		}
	}

	public void setPlayWhenReady(final boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean hasTrack() {
		// A service in Preparing has a player but no track ready yet for position or duration.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** In ms; -1 when unknown, as for a live stream. */
	public int getDuration() {
		// Live streams report no duration, and a player value of 0 or less also becomes -1.
		if (!hasTrack() || currentItem.isRadioStream()) return -1;
		final int duration = player.getDuration();
		return duration > 0 ? duration : -1;
	}

	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from a file on this device. */
	public boolean isStreaming() {
		// streaming keeps its last value after a stop, so the state is checked as well.
		return streaming && state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(final int position) {
		// Seeks only with a Playing or Paused track. POSITION_CHANGED carries the requested
		// position, not where the player ends up.
		if (hasTrack()) {
			player.seekTo(position);
			final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	/**
	 * All five actions share ACTION_PREFIX, and onStartCommand compares an intent's action against
	 * these same methods.
	 */
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}
}
