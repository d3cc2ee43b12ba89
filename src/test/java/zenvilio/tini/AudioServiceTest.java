/*
 * Robolectric tests of the playback service, driven through onStartCommand with its own action
 * strings, against a three-track playlist of bundled assets. ShadowMediaPlayer reports each source
 * as 3000 ms long, so moving the main looper's clock forward plays tracks to their end. A
 * Broadcasts receiver collects state, now-playing text and position broadcasts, and lastState()
 * reads the latest STATE extra. The tests cover transport controls, repeat modes at the end of the
 * playlist, error retries, and switching to a playlist that another manager loads.
 */
package zenvilio.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AudioService service;
	private Playlist playlist;
	/**
	 * Field initialisers run before setUp creates the service, so even the earliest broadcasts are
	 * recorded.
	 */
	private final Broadcasts broadcasts = new Broadcasts("zenvilio.tini.broadcast.STATE_CHANGED",
		"zenvilio.tini.broadcast.NOW_PLAYING_TEXT_CHANGED", "zenvilio.tini.broadcast.POSITION_CHANGED");

	/**
	 * Static and package-visible so other tests reuse it; the third track reuses first.ogg under
	 * another title, so tracks are told apart by index and title, not by file.
	 */
	static Playlist threeTones() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio598312/test", "Tones");
		return builder.addTracks(new String[] {"first.ogg", "second.ogg", "first.ogg"},
			new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
			new String[] {"asset", "asset", "asset"}).build();
	}

	@Before
	public void setUp() {
		// Every source reports a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = threeTones();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action);
		// With a negative index the intent carries no track index at all.
		if (index >= 0) intent.putExtra("zenvilio.tini.extra.TRACK_INDEX", index);
		// Called directly rather than through startService; idling the main looper then runs
		// whatever the service posted.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastState() {
		String state = null;
		for (Intent intent : broadcasts.received) {
			// Not every recorded broadcast carries STATE, so the latest one that does wins; null
			// if none did.
			if (intent.hasExtra("zenvilio.tini.extra.STATE")) state = intent.getStringExtra("zenvilio.tini.extra.STATE");
		}
		return state;
	}

	@Test
	public void playsPausesMovesSeeksAndStops() {
		send(service.getPlayAction(), 1);
		// Preparing must have been broadcast at some point before the final Playing.
		assertTrue(broadcasts.received.stream().anyMatch(i -> "Preparing".equals(i.getStringExtra("zenvilio.tini.extra.STATE"))));
		assertEquals("Playing", lastState());
		assertEquals("Two", service.getNowPlayingText());
		// The foreground notification's title follows the now-playing text.
		assertEquals("Two", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
		assertTrue(broadcasts.received.stream().anyMatch(i -> "Two".equals(i.getStringExtra("zenvilio.tini.extra.NOW_PLAYING_TEXT"))));

		send(service.getPauseAction(), -1);
		assertEquals("Paused", lastState());
		send(service.getPlayAction(), -1);
		assertEquals("Playing", lastState());

		send(service.getNextAction(), -1);
		assertEquals("Three", service.getCurrentItem().title);
		// Two prev steps from Three, index 2, go to 1 and then to 0, which is One.
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals("One", service.getCurrentItem().title);

		// The seek finishes on the main looper, so the position is read only after idling.
		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getCurrentPosition());
		assertEquals(1500, broadcasts.last().getIntExtra("zenvilio.tini.extra.SEEK_POSITION", -1));

		send(service.getStopAction(), -1);
		assertEquals("Stopped", lastState());
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private void playToTheEnd(Playlist.RepeatMode mode) {
		service.setRepeatMode(mode);
		send(service.getPlayAction(), 2);
		// 3100 ms passes the 3000 ms track length, so the completion handling has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		// With OFF, finishing the last track, index 2, stops playback.
		playToTheEnd(Playlist.RepeatMode.OFF);
		assertTrue(service.isStopped());

		// ONE_TRACK plays index 2 again, while ALL_TRACKS wraps to index 0.
		playToTheEnd(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playToTheEnd(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatFailsIsTriedAgainThenReported() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			// Every prepared source fails 10 ms into playback.
			info.scheduleErrorAtOffset(10, 1, -1004);
			return info;
		});
		Broadcasts errors = new Broadcasts("zenvilio.tini.broadcast.ERROR");
		send(service.getPlayAction(), 0);
		// One second covers the first attempt and all retries, each of which fails after 10 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		// retryCount reaches 2 with only one ERROR broadcast, so retries are silent and only the
		// final failure is reported, naming the track's title.
		assertEquals(2, service.retryCount);
		assertEquals(1, errors.received.size());
		assertEquals("One", errors.last().getStringExtra("zenvilio.tini.extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playNamingAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
		Playlist other = threeTones();
		// The copy gets its own id, so the service treats it as a different playlist from the
		// current one.
		other.id = "Audio598364/test";
		new Playlist.PlaylistLoader(other).write(service, "Audio598364_playlist.json");
		// The play intent names a playlist the service does not hold, gives the prefix of the
		// manager that owns it, and carries a PendingIntent that asks that manager to load the
		// file written above.
		Intent play = new Intent(service.getPlayAction())
			.putExtra("zenvilio.tini.extra.TRACK_INDEX", 2)
			.putExtra("zenvilio.tini.extra.PLAYLIST_ID", other.id)
			.putExtra("zenvilio.tini.extra.PLAYLIST_MANAGER_PREFIX", "zenvilio.tini.Audio598364.PlaylistManager.")
			.putExtra("zenvilio.tini.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(service, 0,
				Audio598364_PlaylistManager.createLoadIntent(service, "Audio598364_playlist.json"),
				android.app.PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// the manager runs the load intent that the service sent
		Intent load = shadowOf(service).getNextStartedService();
		Audio598364_PlaylistManager manager = Robolectric.buildService(Audio598364_PlaylistManager.class).create().get();
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();

		// After the manager has loaded and broadcast, the service has switched to the other
		// playlist, sits at index 2 and plays.
		assertEquals(other.id, service.getPlaylist().id);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
