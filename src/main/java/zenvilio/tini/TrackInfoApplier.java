/*
 * Runnable that fills an Audio598312's track-info fields from an AudioItem alone, leaving artist,
 * album, year and shoutcast empty. It then removes dialog 3 and shows dialog 2, after all fields
 * are set.
 */
package zenvilio.tini;

final class TrackInfoApplier implements Runnable {

	final Audio598312 outer;
	final AudioItem item;

	TrackInfoApplier(Audio598312 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio598312.clearTrackInfoTask(outer);
		Audio598312.reportTrackInfoEvent(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio598312.scrollTrackInfoToTop(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
