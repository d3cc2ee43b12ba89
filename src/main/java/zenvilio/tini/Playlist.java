/*
 * Holds a screen's track list, its current position and a stored shuffled order, and moves through
 * them with next() and previous() under the shuffle and repeat modes. PlaylistBuilder assembles
 * the list from resource arrays, fetching podcast feeds for entries that need expansion.
 * PlaylistLoader saves a playlist as timestamped JSON and restores it, with open() required before
 * read(). Builder and loader keep volatile states that another thread may set to CANCELLED, which
 * their loops check between steps.
 */
package zenvilio.tini;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track, and the play order: list order, or a shuffled
 * order when shuffleMode is SHUFFLE. id is the screen's playlist path; its first segment is the
 * asset folder of its bundled tracks.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC, MANUAL }

	/** MANUAL: the user asked; TRACK_ENDED: the player finished a track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	public String folder;
	public String description;
	public String author;
	public String category;
	public String version;
	public String imageUrl;
	public String link;
	public String className;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * The list is held as given; build() passes a copy, so later builder additions do not reach
	 * the playlist.
	 */
	private final List<AudioItem> items;
	/** list positions in play order */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex can never set it back to -1.
	 */
	private int currentIndex = -1;

	/**
	 * Starts with the identity order, so a playlist put in SHUFFLE mode alone plays in list order
	 * until shuffle() is called.
	 */
	Playlist(final List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		// Out-of-range values are ignored rather than clamped, leaving the current track
		// unchanged.
		if (isValidIndex(index)) currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(final int index) {
		return index != -1 && index == currentIndex;
	}

	/** The same screen's playlist, whichever instance or load it is. */
	public boolean isSamePlaylist(final Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isEqualTo(final Object other) {
		return this == other;
	}

	public boolean hasSameOrder(final Playlist other) {
		// Compares the stored shuffle order even in SEQUENTIAL mode, where playback ignores it.
		return other != null && Arrays.equals(order, other.order);
	}

	/** Playlists share no state, so there is nothing to reconcile before they are compared. */
	public static void checkConsistency() {
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so a track listed twice always reports its first position.
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** The cache key of a track: its URI. */
	public String getTrackKey(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		// With no valid current track every index is shuffled; otherwise the current one is left
		// out and put first.
		final List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) rest.add(i);
		}
		Collections.shuffle(rest, new Random());
		int k = 0;
		if (isValidIndex(currentIndex)) order[k++] = currentIndex;
		// Example: four tracks, current 2, shuffled rest [3,0,1] gives the order [2,3,0,1].
		for (int i : rest) order[k++] = i;
	}

	private int[] playOrder() {
		// In SHUFFLE the stored array itself is returned; otherwise a fresh identity sequence, so
		// SEQUENTIAL play never depends on the stored order.
		if (shuffleMode == ShuffleMode.SHUFFLE) return order;
		final int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) sequence[i] = i;
		return sequence;
	}

	private static int positionOf(final int[] sequence, final int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) return i;
		}
		// -1 for an index not in the sequence, such as an unset current track; callers turn that
		// into the first or last position.
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end, a manual move and ALL_TRACKS wrap to the
	 * start; a track that ended under ONE_TRACK stays current. Returns false when nothing follows.
	 */
	public boolean next(final AdvanceReason reason) {
		if (items.isEmpty()) return false;
		// Only a natural end repeats one track; a manual next under ONE_TRACK still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		final int[] sequence = playOrder();
		// An unset current track gives -1 + 1 = 0, so next() then starts at the first track in
		// play order.
		final int position = positionOf(sequence, currentIndex) + 1;
		if (position < sequence.length) {
			currentIndex = sequence[position];
			return true;
		}
		// Example: order [2,0,1] with current 1 reaches position 3; a manual next or ALL_TRACKS
		// wraps to 2, while a track ending under OFF returns false and leaves the current track as
		// it was.
		if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence[0];
			return true;
		}
		return false;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public void previous() {
		if (items.isEmpty()) return;
		final int[] sequence = playOrder();
		final int position = positionOf(sequence, currentIndex) - 1;
		// An unset current track gives -2 and so also wraps to the last track.
		currentIndex = sequence[position >= 0 ? position : sequence.length - 1];
	}

	/** True when the screen's data holds an entry that must be expanded from the network. */
	public static boolean isExpandable(final Context context, final int trackTypesArrayId, final int trackFilesArrayId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesArrayId);
		final String[] files = res.getStringArray(trackFilesArrayId);
		// Only pairs present in both arrays are checked, so extra types past the end of the files
		// array are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]).needsExpansion()) return true;
		}
		return false;
	}

	private JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so unset fields are left out and read back as
		// null by optString; playerState is not saved.
		json.put("id", id).put("name", name).put("description", description).put("author", author)
			.put("category", category).put("version", version).put("imageUrl", imageUrl)
			.put("link", link).put("className", className).put("loadMode", loadMode.name())
			.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
			.put("currentIndex", currentIndex);
		final JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
				.put("description", item.description).put("type", item.trackType.name()));
		}
		// order is saved as it stands, even when shuffleMode is SEQUENTIAL.
		return json.put("tracks", tracks).put("order", new JSONArray(order));
	}

	private static Playlist fromJson(final JSONObject json) throws JSONException {
		// No path is set, so build() takes the saved id, and folder is worked out again from it.
		final PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
		final JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			final JSONObject track = tracks.getJSONObject(i);
			// An unknown type name, like an unknown mode name below, makes valueOf throw
			// IllegalArgumentException, which read() turns into an IOException.
			builder.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
				track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
		}
		builder.description = json.optString("description", null);
		builder.author = json.optString("author", null);
		builder.category = json.optString("category", null);
		builder.version = json.optString("version", null);
		builder.imageUrl = json.optString("imageUrl", null);
		builder.link = json.optString("link", null);
		builder.className = json.optString("className", null);
		builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
		builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		final Playlist playlist = builder.build();
		final JSONArray order = json.getJSONArray("order");
		// A saved order whose length differs from the track list is dropped and the identity order
		// kept, since it could name missing positions.
		if (order.length() == playlist.order.length) {
			for (int i = 0; i < order.length(); i++) playlist.order[i] = order.getInt(i);
		}
		// A saved index outside the list is ignored and leaves the playlist with no current track.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * Builds a playlist from a screen's four arrays. addTracks expands the podcast entries by
	 * fetching their feeds; cancel() may be called from another thread and stops it between
	 * entries.
	 */
	public static class PlaylistBuilder {
		/**
		 * PENDING until addTracks starts, RUNNING while it works, DONE after; CANCELLED is final
		 * and stops the loops.
		 */
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String name;
		/** the screen's playlist path; it becomes the id */
		public String path;
		public String description;
		public String author;
		public String category;
		public String version;
		public String imageUrl;
		public String link;
		public String className;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so a cancel() from another thread is seen by the running loops without locking.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(final Context context) {
		}

		public PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(final Context context, final int filesArrayId, final int titlesArrayId,
				final int descriptionsArrayId, final int typesArrayId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
				res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
		}

		public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			// Only the first call does any work; after DONE or CANCELLED the loop condition fails
			// at once and nothing more is added.
			if (state == State.PENDING) state = State.RUNNING;
			// titles, descriptions and types are read at every files index, so they must be at
			// least as long as files.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
				if (type.needsExpansion()) {
					addFeed(files[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (state == State.RUNNING) state = State.DONE;
			return this;
		}

		/** A feed that can't be had adds nothing. */
		private void addFeed(final String feedUrl) {
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new java.io.ByteArrayInputStream(fetch(feedUrl)), null);
				String title = null, description = null, enclosure = null, text = null;
				// Cancellation is also checked at each parser event, so a long feed stops midway
				// and keeps the items added so far.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
						&& state == State.RUNNING; event = parser.next()) {
					final String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						// Resetting at each item start keeps one episode's title or enclosure from
						// leaking into the next.
						title = description = enclosure = null;
					} else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.TEXT) {
						text = parser.getText();
					} else if (event == XmlPullParser.END_TAG && "title".equals(tag)) {
						title = text;
					} else if (event == XmlPullParser.END_TAG && "description".equals(tag)) {
						description = text;
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
						// Enclosure URLs are resolved against the feed URL, so a relative one like
						// ep1.mp3 becomes a sibling of the feed; an item without an enclosure is
						// skipped.
						items.add(new AudioItem(new URL(new URL(feedUrl), enclosure).toString(), title,
							description, AudioItem.TrackType.FILE));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// A malformed enclosure URL throws MalformedURLException, an IOException, so it
				// ends this feed here while keeping its earlier items.
				e.printStackTrace();
			}
		}

		private static byte[] fetch(final String url) throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				return DownloadUtils.readAll(in);
			} finally {
				connection.disconnect();
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public Playlist build() {
			// The items are copied, so the built playlist is independent of later changes to the
			// builder.
			final Playlist playlist = new Playlist(new ArrayList<>(items));
			// path wins over id; folder is the text before the first slash, so sleep/rain gives
			// sleep and an id without a slash gives the empty string.
			playlist.id = path != null ? path : id;
			playlist.folder = playlist.id != null && playlist.id.contains("/")
				? playlist.id.substring(0, playlist.id.indexOf('/')) : "";
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.version = version;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.className = className;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Writes a playlist with the time it was saved to an app-private file, and reads it back:
	 * open() reads the file and its timestamp, read() makes the playlist.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** when the file was written, in ms */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public void open(final Context context, final String fileName) throws IOException {
			state = LoaderState.RUNNING;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				final byte[] buffer = new byte[8192];
				// Reading stops as soon as state leaves RUNNING, for instance when another thread
				// cancels it.
				for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) out.write(buffer, 0, n);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// An interrupted read leaves json unset and returns without error, so the caller must
			// check the state before calling read().
			if (state != LoaderState.RUNNING) return;
			try {
				json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("unreadable playlist", e);
			}
		}

		public Playlist read(final Context context) throws IOException {
			try {
				// read() needs a completed open(); without it json is null, and the resulting
				// NullPointerException is reported as an IOException too.
				final Playlist loaded = fromJson(json.getJSONObject("playlist"));
				state = LoaderState.DONE;
				return loaded;
			} catch (JSONException | RuntimeException e) {
				state = LoaderState.FAILED;
				throw new IOException("unreadable playlist", e);
			}
		}

		public void write(final Context context, final String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				// The timestamp is taken just before writing and kept in the field, so it matches
				// what a later open() reads.
				timestamp = System.currentTimeMillis();
				// The playlist given to the constructor is what gets written, so the no-argument
				// constructor serves only for reading.
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
					.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("unwritable playlist", e);
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
