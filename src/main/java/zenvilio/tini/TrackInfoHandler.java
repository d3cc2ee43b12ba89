/*
 * Callback that, when track info arrives, removes dialog 3 and fills the Audio598312's track-info
 * fields from the item and the result. It then reports the event and shows dialog 2.
 */
package zenvilio.tini;

final class TrackInfoHandler implements TrackInfoCallback {

	final Audio598312 outer;
	final AudioItem item;

	TrackInfoHandler(Audio598312 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio598312.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio598312.scrollTrackInfoToTop(outer);
		outer.showingTrackInfo = true;
		Audio598312.reportTrackInfoEvent(outer);
		outer.showDialog(2);
	}

}
