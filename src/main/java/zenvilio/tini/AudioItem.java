/*
 * Holds a track's display fields and its source, and uses trackType to decide how the track can be
 * used: as an asset, a downloadable remote file or a live stream. Two items count as the same
 * track when both uri and title match, with null matching null. Items travel as Parcelables, and
 * all seven fields are written and read in one fixed order.
 */
package zenvilio.tini;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name (relative to the playlist's folder), a remote
 * file's URL or a live stream's URL, as trackType says.
 */
public class AudioItem implements Parcelable {

	/** The track types named in the screens' track_types arrays. */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** A feed that the playlist builder expands into its episodes. */
		public boolean needsExpansion() {
			return this == PODCAST;
		}

		/** Unknown names count as a remote file. */
		static TrackType fromName(final String name) {
			for (TrackType type : values()) {
				// The match ignores case, so "stream" and "STREAM" both give STREAM. A null or
				// unmatched name falls through to FILE.
				if (type.name().equalsIgnoreCase(name)) return type;
			}
			return FILE;
		}
	}

	/**
	 * empty() returns this one shared instance to every caller, and its public fields are not to
	 * be written through it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType trackType;

	public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRadioStream() {
		return trackType.isLiveStream();
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file can be kept in the offline cache; assets and live streams can't. */
	public boolean isDownloadable() {
		// Only FILE items whose uri starts with "http" qualify, which also covers https. A FILE
		// item with a local or null uri does not qualify.
		return trackType == TrackType.FILE && uri != null && uri.startsWith("http");
	}

	public boolean isSameTrack(final AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		// Two nulls count as the same track, and a null never matches a non-null item.
		return a == null ? b == null : a.isSameTrack(b);
	}

	private static boolean equal(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type goes by its name and is read back with valueOf. The order of these writes has
		// to match the reads in createFromParcel exactly.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
