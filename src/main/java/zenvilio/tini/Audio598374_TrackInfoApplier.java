/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, with artist,
 * album, year and shoutcast left empty, then replaces dialog 3 with dialog 2.
 */
package zenvilio.tini;

final class Audio598374_TrackInfoApplier implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Unlike the TrackInfo handler, the event is reported before any field is set.
		activity.reportTrackInfoEvent();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.scrollTrackInfoToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio598374 activity;
	final AudioItem audioItem;

	Audio598374_TrackInfoApplier(Audio598374 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

}
