/*
 * Robolectric tests of Playlist's navigation, shuffle order and file round trip, on generated
 * playlists of n bundled tones named tone0.ogg upward. Navigation is checked at the last index
 * under each repeat mode, shuffle by walking the whole order, and the loader by comparing what it
 * reads with what it wrote.
 */
package zenvilio.tini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist tones(int count) {
		// none holds the empty descriptions, and every track is of type asset.
		String[] files = new String[count], titles = new String[count], none = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "tone" + i + ".ogg";
			titles[i] = "Tone " + i;
			none[i] = "";
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder("Audio598312/tones", "Tones").addTracks(files, titles, none, types).build();
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheModes() {
		Playlist playlist = tones(3);
		playlist.setCurrentIndex(2);

		// At the last index with repeat OFF, a track ending does not advance, and the index stays
		// 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats index 2 when a track ends, but a MANUAL next still moves on and wraps
		// to 0, and previous from 0 wraps back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 to 0 when the track ends.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStartsWithTheCurrentTrackAndVisitsEachOnce() {
		Playlist playlist = tones(8);
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling from index 5 keeps 5 as the first entry of the shuffled order.
		playlist.shuffle();

		Set<Integer> visited = new HashSet<>();
		visited.add(playlist.getCurrentIndex());
		// Seven advances after the start reach all 8 distinct indexes; an eighth fails under OFF,
		// and under ALL_TRACKS the order starts over at 5.
		for (int i = 1; i < 8; i++) {
			assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(8, visited.size());
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(5, playlist.getCurrentIndex());
	}

	@Test
	public void theLoaderReadsBackWhatItWrote() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist playlist = tones(4);
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.shuffle();
		// The writer records a timestamp that the reader must bring back unchanged.
		Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
		writer.write(app, "round.json");

		Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
		reader.open(app, "round.json");
		Playlist read = reader.read(app);

		assertEquals(writer.timestamp, reader.timestamp);
		assertTrue(read.isSamePlaylist(playlist));
		assertTrue(read.hasSameOrder(playlist));
		// folder comes back as Audio598312, the part of the id Audio598312/tones before the slash.
		assertEquals("Audio598312", read.folder);
		assertEquals(3, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
		// Item 2 is still tone2.ogg after the shuffle, so getItem indexes the playlist and not the
		// shuffled order.
		assertEquals("tone2.ogg", read.getItem(2).uri);
	}
}
